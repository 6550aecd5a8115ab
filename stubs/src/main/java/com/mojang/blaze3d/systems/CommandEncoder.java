/* Stand-in for Minecraft's blaze3d CommandEncoder (Mojang names; plain). */
package com.mojang.blaze3d.systems;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_1011;

public interface CommandEncoder {
    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, OptionalInt clearColor);

    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, OptionalInt clearColor, GpuTextureView depthTarget, OptionalDouble clearDepth);

    GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write);

    GpuBuffer.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write);

    void writeToTexture(GpuTexture destination, class_1011 source, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height, int sourceX, int sourceY);

    /**
     * These default bodies do nothing, whereas Minecraft's encoder actually writes or copies the
     * data.
     */
    default void writeToBuffer(GpuBufferSlice target, java.nio.ByteBuffer source) {
    }

    default void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target) {
    }

    default void writeToTexture(GpuTexture destination, java.nio.ByteBuffer source, class_1011.class_1012 format, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height) {
    }

    default void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY, int width, int height) {
    }

    /**
     * The callback runs at once with nothing copied; Minecraft runs it only after the GPU copy has
     * finished.
     */
    default void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) {
        callback.run();
    }

    default void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel, int x, int y, int width, int height) {
        callback.run();
    }
}
