/* Stand-in for Minecraft's class_1059 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1059 {
    public static final class_2960 field_64467 = class_2960.method_60655("minecraft", "stand_in_atlas");
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "stand_in_blocks");
}
