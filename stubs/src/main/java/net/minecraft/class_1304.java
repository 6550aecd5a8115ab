/* Stand-in for Minecraft's class_1304 (1.21.x intermediary names, plain). */
package net.minecraft;

public enum class_1304 {
    field_6169
}
