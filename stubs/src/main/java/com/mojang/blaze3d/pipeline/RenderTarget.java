/* Stand-in for Minecraft's RenderTarget (plain). */
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
}
