/* Stand-in for Minecraft's class_3610 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3610 {
    public class_3611 method_15772() {
        return null;
    }
}
