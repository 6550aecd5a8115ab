/* Stand-in for Minecraft's renderpearl FilterMode (plain). */
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
