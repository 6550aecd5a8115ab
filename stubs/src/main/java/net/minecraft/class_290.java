/* Stand-in for Minecraft's class_290 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_290 {
    public static final class_293 field_1584 = new class_293();
}
