/* Stand-in for Minecraft's class_156 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_156 {
    public static class_158 method_668() {
        return class_158.field_1133;
    }

    public enum class_158 {
        field_1133
    }
}
