/* Stand-in for Minecraft's class_4730 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4730 {
    public class_1058 method_24148() {
        return null;
    }
}
