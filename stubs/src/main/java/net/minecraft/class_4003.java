/* Stand-in for Minecraft's class_4003 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_4003 {
    protected class_1058 field_17886;
    protected float field_3841;

    protected class_4003(class_638 level, double x, double y, double z) {
    }
}
