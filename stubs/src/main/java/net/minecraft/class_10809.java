/* Stand-in for Minecraft's class_10809 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_10809 {
    public boolean comp_3766() {
        return false;
    }
}
