/* Stand-in for Minecraft's AbstractTexture (1.21.x intermediary name class_1044, plain). */
package net.minecraft;

public class class_1044 {
}
