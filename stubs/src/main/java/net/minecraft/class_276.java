/* Stand-in for Minecraft's class_276 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_276 {
    public void method_1235(boolean setViewport) {
    }
}
