/* Stand-in for Minecraft's class_12250 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_12250 {
    public static final class_12250 field_64068 = new class_12250();
}
