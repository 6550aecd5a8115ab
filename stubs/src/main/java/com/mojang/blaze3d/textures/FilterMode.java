/* Stand-in for com.mojang.blaze3d.textures.FilterMode (plain). */
package com.mojang.blaze3d.textures;

public class FilterMode {
}
