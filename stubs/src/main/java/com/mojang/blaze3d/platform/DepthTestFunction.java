/* Stand-in for Minecraft's DepthTestFunction (26.x names, plain). */
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    LEQUAL_DEPTH_TEST,
    LESS_DEPTH_TEST
}
