/* Stand-in for Minecraft's RenderTargetDescriptor (plain). */
package com.mojang.blaze3d.resource;

public class RenderTargetDescriptor {

    public static class TextureProperties {
    }
}
