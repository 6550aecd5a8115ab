/* Stand-in for Minecraft's UniformType (1.21.x intermediary names, plain). */
package net.minecraft;

public enum class_10789 {
    field_60031,
    field_60032
}
