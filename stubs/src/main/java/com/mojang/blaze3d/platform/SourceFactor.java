/* Stand-in for Minecraft's SourceFactor (Mojang names, plain). */
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    DST_ALPHA,
    ONE
}
