/* Stand-in for Minecraft's class_1079 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1079 {
    public boolean comp_3457() {
        return false;
    }
}
