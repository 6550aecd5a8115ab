/* Stand-in for Minecraft's FilterMode (26.x names, plain). */
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
