/*
 * Within method_71292, every mapBuffer call for a slice is redirected so that each distinct GPU
 * buffer is mapped whole only once, and the caller receives a view onto just the requested byte
 * range of that whole mapping. The whole mappings live in an identity map for the length of one
 * call and are all closed at the method's tail. One MappedSliceView instance is returned every
 * time with its data swapped, so a caller holding an earlier slice sees the newest range.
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

@Mixin(class_11228.class)
public class MixinGuiSharedVertexMap {
    /**
     * Keyed by reference identity rather than equals, so only the very same buffer object reuses a
     * mapping; emptied at the tail of every method_71292 call.
     */
    @Unique private final Map<GpuBuffer, GpuBuffer.MappedView> polydium$mappings = new IdentityHashMap<>();
    @Unique private final MappedSliceView polydium$slice = new MappedSliceView();

    @WrapOperation(method = "method_71292", require = 0,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/CommandEncoder;mapBuffer(Lcom/mojang/blaze3d/buffers/GpuBufferSlice;ZZ)Lcom/mojang/blaze3d/buffers/GpuBuffer$MappedView;"))
    private GpuBuffer.MappedView polydium$sliceSharedMapping(CommandEncoder encoder, GpuBufferSlice slice, boolean read, boolean write, Operation<GpuBuffer.MappedView> original) {
        GpuBuffer buffer = slice.buffer();
        GpuBuffer.MappedView whole = polydium$mappings.get(buffer);
        if (whole == null) {
            // The first request for a buffer maps the whole buffer with that request's read and
            // write flags; later requests for the same buffer reuse it whatever flags they pass.
            whole = original.call(encoder, buffer.slice(), read, write);
            polydium$mappings.put(buffer, whole);
        }
        // Offset and length are narrowed to int; for example, a slice at offset 256 with length 64
        // views bytes 256 to 319 of the whole mapping.
        polydium$slice.data = MemoryUtil.memSlice(whole.data(), (int) slice.offset(), (int) slice.length());
        return polydium$slice;
    }

    @Inject(method = "method_71292", at = @At("TAIL"))
    private void polydium$unmapShared(CallbackInfo ci) {
        // Empty when the wrap never ran, for instance if the optional target call was not found.
        if (this.polydium$mappings.isEmpty()) return;
        for (GpuBuffer.MappedView view : this.polydium$mappings.values()) {
            view.close();
        }
        this.polydium$mappings.clear();
        // Dropping the data reference after closing keeps no view of unmapped memory reachable
        // through the shared slice.
        this.polydium$slice.data = null;
    }
}
