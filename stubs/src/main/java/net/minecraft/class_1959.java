/* Stand-in for Minecraft's class_1959 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1959 {
    public enum class_1963 {
        field_9383
    }
}
