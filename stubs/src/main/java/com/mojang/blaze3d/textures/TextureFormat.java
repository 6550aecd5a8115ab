/* Stand-in for Minecraft's TextureFormat (26.x names, plain). */
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    DEPTH32,
    RED8,
    RED8I
}
