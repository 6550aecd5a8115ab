/* Stand-in for Minecraft's RenderTarget (1.21.x intermediary names, plain). */
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

public class class_276 {
    public GpuTextureView method_71640() {
        return new GpuTextureView();
    }

    public int field_1482;
    public int field_1481;

    public GpuTextureView method_71639() {
        return new GpuTextureView();
    }

    public void method_1235(boolean setViewport) {
    }

    public com.mojang.blaze3d.textures.GpuTexture method_30277() {
        return null;
    }

    /**
     * Only records the size; Minecraft also recreates its textures.
     */
    public void method_1234(int width, int height) {
        field_1482 = width;
        field_1481 = height;
    }

    public com.mojang.blaze3d.textures.GpuTexture method_30278() {
        return null;
    }
}
