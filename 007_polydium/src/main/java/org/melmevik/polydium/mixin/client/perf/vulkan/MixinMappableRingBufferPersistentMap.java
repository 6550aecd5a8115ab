/*
 * Gives MappableRingBuffer persistently mapped data for its current slot. The first request for a
 * slot maps that buffer and caches the view, and later requests return the same view's data.
 * Buffers that fail the checks get null, so callers must handle that case. Closing the ring closes
 * every cached view.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.MappableRingBuffer;

import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.client.perf.PersistentRingBuffer;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MappableRingBuffer.class)
public abstract class MixinMappableRingBufferPersistentMap implements PersistentRingBuffer {
    /**
     * When that mixin is disabled this is true, and GL buffers are then never persistently mapped.
     */
    @Unique
    private static final boolean POLYDIUM$GL_NEEDS_FLUSH = PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferMapFlags");

    @Shadow @Final private GpuBuffer[] buffers;
    @Shadow private int current;
    /**
     * The array is indexed like buffers and is created on first use.
     */
    @Unique private GpuBufferSlice.MappedView[] polydium$views;

    @Override
    @Nullable
    public ByteBuffer polydium$persistentData(GpuBuffer buffer) {
        int i = this.current;
        // Only the current slot's buffer is served, so any other buffer returns null, even one
        // that is in the ring.
        if (this.buffers[i] != buffer) return null;
        GpuBufferSlice.MappedView[] views = this.polydium$views;
        if (views == null) views = this.polydium$views = new GpuBufferSlice.MappedView[this.buffers.length];
        GpuBufferSlice.MappedView view = views[i];
        if (view == null) {
            // The buffer is refused when usage bit 2 is missing, when its size exceeds the int
            // range a ByteBuffer can address, or when it is a GL buffer that is blocked. A refusal
            // is not cached, so the checks run again on the next call.
            if ((buffer.usage() & 2) == 0 || buffer.size() > Integer.MAX_VALUE || (buffer instanceof GlBuffer && (POLYDIUM$GL_NEEDS_FLUSH || !((GlBufferAccessor) buffer).polydium$canPersistentMap()))) return null;
            // The view stays mapped for the slot until close.
            view = views[i] = buffer.map(false, true);
        }
        return view.data();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$closePersistentViews(CallbackInfo ci) {
        GpuBufferSlice.MappedView[] views = this.polydium$views;
        if (views == null) return;
        // The field is cleared before closing, so a throw partway through the loop leaves no array
        // of stale views.
        this.polydium$views = null;
        for (GpuBufferSlice.MappedView view : views) if (view != null) view.close();
    }
}
