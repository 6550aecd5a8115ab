/* Stand-in for Minecraft's TextureAtlasSprite (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_1058 {
}
