/* Stand-in for Minecraft's NativeImage (intermediary class_1011, 1.21.x line; plain). */
package net.minecraft;

public class class_1011 {
    public enum class_1012 {
        field_4997
    }
}
