/* Stand-in for Minecraft's class_247 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_247 {
    class_247 field_16896 = (a, b) -> a && b;

    boolean apply(boolean a, boolean b);
}
