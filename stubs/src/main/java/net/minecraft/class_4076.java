/* Stand-in for Minecraft's class_4076 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4076 {
    public static int method_18675(int coordinate) {
        return coordinate >> 4;
    }
}
