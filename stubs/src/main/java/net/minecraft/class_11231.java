/* Stand-in for Minecraft's TextureSetup (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_11231 {
}
