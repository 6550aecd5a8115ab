/* Stand-in for Minecraft's class_12393 (1.21.x intermediary name, plain): a texture filtering choice of the video options. */
package net.minecraft;

public enum class_12393 {
    field_64664
}
