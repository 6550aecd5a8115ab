/* Stand-in for Minecraft's class_1533 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1533 {
    public class_2350 method_5735() {
        return null;
    }
}
