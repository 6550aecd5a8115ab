/* Stand-in for Minecraft's RenderShape (1.21.x intermediary names, plain). */
package net.minecraft;

public enum class_2464 {
    field_11455,
    field_11458
}
