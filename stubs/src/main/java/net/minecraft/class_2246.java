/* Stand-in for Minecraft's class_2246 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = new class_2248();

    public static final class_2248 field_10008 = new class_2248();
}
