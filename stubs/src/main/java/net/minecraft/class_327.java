/* Stand-in for Minecraft's class_327 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_327 {
    public enum class_6415 {
        field_33994
    }
}
