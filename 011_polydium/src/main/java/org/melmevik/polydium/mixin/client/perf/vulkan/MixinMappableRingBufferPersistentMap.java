/*
 * Gives each ring buffer slot one write-only mapping that lasts until the ring is closed, and
 * hands its data to callers asking about the ring's current buffer. Maps are made lazily on the
 * first request and stored per slot, and closing the ring closes them all.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.MappableRingBuffer;

import org.melmevik.polydium.client.perf.PersistentRingBuffer;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps one long-lived map per ring buffer, released when the ring closes. */
@Mixin(MappableRingBuffer.class)
public abstract class MixinMappableRingBufferPersistentMap implements PersistentRingBuffer {
    @Shadow @Final private GpuBuffer[] buffers;
    @Shadow private int current;

    @Unique private GpuBufferSlice.MappedView[] polydium$views;

    @Override
    public ByteBuffer polydium$persistentData(GpuBuffer buffer) {
        final int index = current;
        // Only the ring's current buffer is served.
        if (buffers[index] != buffer) return null;
        // The array matches the ring's buffer count and is indexed by slot, so each buffer is
        // mapped at most once between closes.
        final var views = polydium$views != null ? polydium$views : (polydium$views = new GpuBufferSlice.MappedView[buffers.length]);
        var view = views[index];
        if (view == null) {
            // Needs usage bit 2, a size that fits a ByteBuffer, and for GL buffers persistent mapping support.
            if ((buffer.usage() & 2) == 0 || buffer.size() > Integer.MAX_VALUE ||
                buffer instanceof GlBuffer && !((GlBufferAccessor) buffer).polydium$canPersistentMap()) return null;
            // A failed check above caches nothing, so the checks repeat on each later request.
            view = views[index] = buffer.map(false, true);
        }
        return view.data();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$closePersistentViews(CallbackInfo callback) {
        final var views = polydium$views;
        if (views == null) return;
        // The field is cleared before closing, so a later request builds fresh maps instead of
        // reusing closed views.
        polydium$views = null;
        for (final var view : views) if (view != null) view.close();
    }
}
