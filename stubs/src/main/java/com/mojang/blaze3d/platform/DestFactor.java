/* Stand-in for Minecraft's DestFactor (Mojang names, plain). */
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ZERO,
    ONE_MINUS_SRC_ALPHA
}
