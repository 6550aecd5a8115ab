/*
 * Shortens DynamicUniformStorage's writeUniform in two ways: it hands back the previous
 * GpuBufferSlice when buffer, offset and length all repeat, and when the target is an open
 * GlBuffer with map-write usage and a persistent ByteBuffer, it replaces mapBuffer with a
 * PersistentUniformView over that memory. Any other case goes through the original calls.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.CommandEncoder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicUniformStorage;

import org.melmevik.polydium.client.perf.PersistentUniformView;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DynamicUniformStorage.class)
public abstract class MixinDynamicGpuDataPersistentWrite {

    /**
     * One method name shared by both injections, so they always target the same method.
     */
    @Unique
    private static final String POLYDIUM$WRITE_DATA = "writeUniform";

    /**
     * One view object per storage; each persistent write calls over on it with the current buffer,
     * data and slice.
     */
    @Unique
    private final PersistentUniformView polydium$view = new PersistentUniformView();

    @Unique
    private GpuBufferSlice polydium$lastSlice;

    @WrapOperation(method = POLYDIUM$WRITE_DATA, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/GpuBuffer;slice(JJ)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
    private GpuBufferSlice polydium$reuseSlice(final GpuBuffer buffer, final long offset, final long length, final Operation<GpuBufferSlice> original) {
        final GpuBufferSlice last = this.polydium$lastSlice;
        // Buffers are compared by identity; two writes at offset 256 with length 64 into the same
        // buffer get the same slice object.
        if (last != null && last.buffer() == buffer && last.offset() == offset && last.length() == length) return last;
        return this.polydium$lastSlice = original.call(buffer, offset, length);
    }

    @WrapOperation(method = POLYDIUM$WRITE_DATA, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/CommandEncoder;mapBuffer(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;ZZ)Lcom/mojang/blaze3d/buffers/GpuBuffer$MappedView;"))
    private GpuBuffer.MappedView polydium$writeThroughPersistentView(final CommandEncoder encoder, final GpuBufferSlice slice, final boolean read, final boolean write, final Operation<GpuBuffer.MappedView> original) {
        // A closed buffer, a non-GlBuffer, or one without USAGE_MAP_WRITE falls through to the
        // original mapBuffer.
        if (slice.buffer() instanceof GlBuffer buffer && !buffer.isClosed() && (buffer.usage() & GpuBuffer.USAGE_MAP_WRITE) != 0) {
            final ByteBuffer data = ((GlBufferAccessor) buffer).polydium$persistentBuffer();
            // A null persistent buffer also falls through to the original mapping.
            if (data != null) return this.polydium$view.over(buffer, data, slice);
        }
        return original.call(encoder, slice, read, write);
    }
}
