/* Stand-in for Minecraft's class_9779 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9779 {
    public float method_60637(boolean ignoreFreeze) {
        return 0.0F;
    }
}
