/* Stand-in for Minecraft's class_3612 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_3612 {
    public static final class_3611 field_15910 = new class_3611();
    public static final class_3611 field_15908 = new class_3611();
}
