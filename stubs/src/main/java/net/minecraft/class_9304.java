/* Stand-in for Minecraft's class_9304 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9304 {
    public boolean method_57543() {
        return true;
    }
}
