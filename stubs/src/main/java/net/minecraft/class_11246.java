/* Stand-in for Minecraft's class_11246 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11246 {
    public void method_70919(class_11244 element) {
    }
}
