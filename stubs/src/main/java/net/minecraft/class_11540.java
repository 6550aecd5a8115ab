/* Stand-in for Minecraft's class_11540 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11540 {
    public Object method_72239() {
        return null;
    }
}
