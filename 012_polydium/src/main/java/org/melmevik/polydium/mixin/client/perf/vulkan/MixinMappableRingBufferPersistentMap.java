/*
 * Lets MappableRingBuffer hand out a persistently mapped ByteBuffer for its current buffer. The
 * first request for a ring slot maps that buffer for writing and keeps the MappedView in a
 * per-slot array; later requests return the same view's data. close closes all kept views before
 * the ring itself.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.MappableRingBuffer;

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
     * Read once at class load: when the named GL map-flags mixin is disabled, GlBuffers are never
     * mapped here.
     */
    @Unique
    private static final boolean POLYDIUM$GL_NEEDS_FLUSH = PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferMapFlags");

    @Shadow @Final private GpuBuffer[] buffers;
    @Shadow private int current;

    @Unique
    private GpuBuffer.MappedView[] polydium$views;

    @Override
    public ByteBuffer polydium$persistentData(final GpuBuffer buffer) {
        final int index = this.current;
        // Only the buffer in the current slot is served; any other buffer gets null.
        if (this.buffers[index] != buffer) return null;

        GpuBuffer.MappedView[] views = this.polydium$views;
        // Created lazily, one entry per ring slot.
        if (views == null) views = this.polydium$views = new GpuBuffer.MappedView[this.buffers.length];

        /* Each ring buffer is mapped once and the view kept open until the ring closes. */
        GpuBuffer.MappedView view = views[index];
        if (view == null) {
            // Refused when the buffer lacks map-write usage, is larger than a ByteBuffer's int
            // index allows, or is a GlBuffer without a persistent buffer or under the flush
            // condition above.
            if ((buffer.usage() & GpuBuffer.USAGE_MAP_WRITE) == 0 || buffer.size() > Integer.MAX_VALUE || buffer instanceof GlBuffer
                    && (POLYDIUM$GL_NEEDS_FLUSH || ((GlBufferAccessor) buffer).polydium$persistentBuffer() == null)) return null;
            // Mapped for writing only, not reading.
            view = views[index] = RenderSystem.getDevice().createCommandEncoder().mapBuffer(buffer, false, true);
        }
        return view.data();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$closePersistentViews(final CallbackInfo ci) {
        final GpuBuffer.MappedView[] views = this.polydium$views;
        if (views == null) return;
        // The field is cleared first so no path can return data from views being closed.
        this.polydium$views = null;
        for (final GpuBuffer.MappedView view : views) if (view != null) view.close();
    }
}
