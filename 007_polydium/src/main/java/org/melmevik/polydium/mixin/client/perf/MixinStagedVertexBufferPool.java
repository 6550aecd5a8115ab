/*
 * Hides the GpuBufferPool's available buffers from the body of endFrame: at its head they are
 * moved into a side list, and at its return they are moved back. Each endFrame adds one to a
 * per-buffer idle counter, and acquire clears a buffer's counter when the buffer is handed out. A
 * buffer whose counter would exceed 60 is closed at the head of endFrame and dropped from the
 * pool.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the pool's available buffers across frames. During {@code endFrame} the available buffers are
 * taken out of the pool and put back afterwards; each buffer counts the frames it stays unacquired, and
 * one idle for more than {@value #POLYDIUM_MAX_IDLE_FRAMES} frames is closed instead of kept.
 */
@Mixin(targets = "net.minecraft.client.renderer.StagedVertexBuffer$GpuBufferPool")
public class MixinStagedVertexBufferPool {

    /**
     * Example: a buffer left in available for 61 consecutive endFrame calls reaches 61 and is
     * closed; a buffer acquired in between starts again from 1.
     */
    @Unique private static final int POLYDIUM_MAX_IDLE_FRAMES = 60;

    @Shadow @Final private List<GpuBuffer> available;

    /**
     * Keyed by reference. A missing buffer reads as 0 from getInt, fastutil's default return
     * value, so a new buffer's first endFrame gives 1.
     */
    @Unique private final Reference2IntOpenHashMap<GpuBuffer> polydium$idleFrames = new Reference2IntOpenHashMap<>();
    @Unique private final List<GpuBuffer> polydium$kept = new ArrayList<>();

    @Inject(
        method = "acquire",
        at = @At("RETURN")
    )
    private void polydium$resetIdle(GpuDevice device, int size, CallbackInfoReturnable<GpuBuffer> cir) {
        // Removing the entry rather than storing zero keeps the map limited to buffers that have
        // sat idle.
        polydium$idleFrames.removeInt(cir.getReturnValue());
    }

    @Inject(
        method = "endFrame",
        at = @At("HEAD")
    )
    private void polydium$holdIdleBuffers(GpuDevice device, CallbackInfo ci) {
        for (GpuBuffer buffer : available) {
            int idle = polydium$idleFrames.getInt(buffer) + 1;

            if (idle > POLYDIUM_MAX_IDLE_FRAMES) {
                polydium$idleFrames.removeInt(buffer);
                buffer.close();
            } else {
                polydium$idleFrames.put(buffer, idle);
                polydium$kept.add(buffer);
            }
        }

        // Emptied so that the original endFrame body runs with no available buffers; they are put
        // back at RETURN.
        available.clear();
    }

    @Inject(
        method = "endFrame",
        at = @At("RETURN")
    )
    private void polydium$restoreIdleBuffers(GpuDevice device, CallbackInfo ci) {
        // addAll appends the kept buffers after whatever the original body left in available, and
        // clearing the side list leaves it empty for the next frame.
        available.addAll(polydium$kept);
        polydium$kept.clear();
    }
}
