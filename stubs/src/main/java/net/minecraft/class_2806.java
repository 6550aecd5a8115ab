/* Stand-in for Minecraft's class_2806 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2806 {
    public static final class_2806 field_12803 = new class_2806();
}
