/*
 * Redirects each mapBuffer call in method_71292. The first request for a buffer maps the whole
 * buffer and caches that view by identity, and every request gets a view of only its offset and
 * length. All requests share one MappedSliceView whose data is replaced per call, so a returned
 * view holds only until the next mapBuffer call. At the tail every cached view is closed and the
 * cache emptied. require = 0 lets the mixin apply even if the call is absent.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_11228;

import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.perf.MappedSliceView;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Maps each shared buffer once per call and carves a view per requested slice.
 */
@Mixin(class_11228.class)
public class MixinGuiSharedVertexMap {

    @Unique
    private final Map<GpuBuffer, GpuBuffer.MappedView> polydium$mappings = new IdentityHashMap<>();

    @Unique
    private final MappedSliceView polydium$slice = new MappedSliceView();

    @WrapOperation(
        method = "method_71292",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/CommandEncoder;mapBuffer(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;ZZ)Lcom/mojang/blaze3d/buffers/GpuBuffer$MappedView;"
        ),
        require = 0
    )
    private GpuBuffer.MappedView polydium$sliceSharedMapping(CommandEncoder encoder, GpuBufferSlice slice, boolean read, boolean write, Operation<GpuBuffer.MappedView> original) {
        GpuBuffer buffer = slice.buffer();
        // Identity lookup, so distinct buffer objects are always mapped separately.
        GpuBuffer.MappedView whole = this.polydium$mappings.get(buffer);
        if (whole == null) {
            // Map the whole buffer once and slice it for each request.
            whole = original.call(encoder, buffer.slice(), read, write);
            this.polydium$mappings.put(buffer, whole);
        }
        // memSlice shares memory with the whole mapping: offset 256 and length 64 cover its bytes
        // 256 to 319.
        this.polydium$slice.data = MemoryUtil.memSlice(whole.data(), slice.offset(), slice.length());
        return this.polydium$slice;
    }

    @Inject(method = "method_71292", at = @At("TAIL"))
    private void polydium$unmapShared(CallbackInfo ci) {
        // Nothing was mapped, so there is nothing to close.
        if (this.polydium$mappings.isEmpty()) {
            return;
        }
        for (GpuBuffer.MappedView view : this.polydium$mappings.values()) {
            view.close();
        }
        this.polydium$mappings.clear();
        // Drops the pointer into memory that was just unmapped.
        this.polydium$slice.data = null;
    }
}
