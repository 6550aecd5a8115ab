/*
 * Extends CommandEncoder so render passes return RenderPassBackend and callers can ask whether a
 * pass is open or closed. Two default helpers rewrite whole-resource calls as calls on a buffer
 * slice or on level-0 texture bounds.
 */
package org.melmevik.polydium.vulkan.compat;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.class_1011;

import org.jspecify.annotations.Nullable;

public interface CommandEncoderBackend extends CommandEncoder {

    @Override
    RenderPassBackend createRenderPass(Supplier<String> supplier, GpuTextureView renderTargetOverride, OptionalInt clearColourValue);

    @Override
    RenderPassBackend createRenderPass(Supplier<String> supplier, GpuTextureView renderTargetOverride, OptionalInt clearColourValue, @Nullable GpuTextureView depthRenderTargetOverride, OptionalDouble clearDepthValue);

    boolean isInRenderPass();

    @Override
    default GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        // Forwards to the slice overload with the whole buffer's slice(), so implementations only
        // need to handle slices.
        return this.mapBuffer(buffer.slice(), read, write);
    }

    default void writeToTexture(GpuTexture destination, class_1011 source) {
        // Uses the destination's level-0 width and height with zero offsets, so the image is
        // written over the top mip level from its origin.
        this.writeToTexture(destination, source, 0, 0, 0, 0, destination.getWidth(0), destination.getHeight(0), 0, 0);
    }

}
