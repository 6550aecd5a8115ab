/* Stand-in for Minecraft's class_583 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_583<S> {
    public class_630 method_63512() {
        return null;
    }
}
