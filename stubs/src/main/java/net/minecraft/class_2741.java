/* Stand-in for Minecraft's class_2741 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2741 {
    public static final class_2758 field_42836 = new class_2758();
}
