/* Stand-in for Minecraft's class_757 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_757 {

    public class_765 method_22974() {
        return null;
    }
}
