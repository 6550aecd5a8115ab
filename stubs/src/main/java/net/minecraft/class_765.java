/* Stand-in for Minecraft's LightmapTextureManager (1.21.x intermediary names, plain): brightness as the light level's share of 15. */
package net.minecraft;

public final class class_765 {
    private class_765() {
    }

    public static float method_23284(class_2874 dimension, int lightLevel) {
        return lightLevel / 15.0F;
    }

    public com.mojang.blaze3d.textures.GpuTextureView method_71650() {
        return null;
    }
}
