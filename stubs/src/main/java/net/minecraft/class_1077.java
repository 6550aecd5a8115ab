/* Stand-in for Minecraft's class_1077 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1077 {
    public boolean comp_1200() {
        return false;
    }
}
