/* Stand-in for Minecraft's TextureUtil (plain). */
package com.mojang.blaze3d.platform;

public class TextureUtil {
}
