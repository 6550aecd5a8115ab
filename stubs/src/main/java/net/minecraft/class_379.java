/* Stand-in for Minecraft's class_379 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_379 {
    public float method_16800() {
        return 0.0F;
    }
}
