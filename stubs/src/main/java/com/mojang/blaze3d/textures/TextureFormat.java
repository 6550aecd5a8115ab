/* Stand-in for com.mojang.blaze3d.textures.TextureFormat (plain). */
package com.mojang.blaze3d.textures;

public class TextureFormat {
}
