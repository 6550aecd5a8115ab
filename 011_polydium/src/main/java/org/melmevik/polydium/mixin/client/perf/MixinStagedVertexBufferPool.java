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
 * Keeps the pool's available buffers alive across {@code endFrame} for a
 * short grace window: a buffer is freed once it has sat unused for more than
 * {@link #POLYDIUM_MAX_IDLE_FRAMES} frames, so a one-off allocation spike
 * never pins memory indefinitely.
 */
@Mixin(targets = "net.minecraft.client.renderer.StagedVertexBuffer$GpuBufferPool")
public class MixinStagedVertexBufferPool {

    @Unique
    private static final int POLYDIUM_MAX_IDLE_FRAMES = 60;

    @Shadow
    @Final
    private List<GpuBuffer> available;

    @Unique
    private final Reference2IntOpenHashMap<GpuBuffer> polydium$idleFrames = new Reference2IntOpenHashMap<>();
    @Unique
    private final List<GpuBuffer> polydium$kept = new ArrayList<>();

    @Inject(method = "acquire", at = @At("RETURN"))
    private void polydium$resetIdle(GpuDevice device, int size, CallbackInfoReturnable<GpuBuffer> cir) {
        // a reused buffer is busy again - never idle across the frame that fetched it
        this.polydium$idleFrames.removeInt(cir.getReturnValue());
    }

    @Inject(method = "endFrame", at = @At("HEAD"))
    private void polydium$holdIdleBuffers(GpuDevice device, CallbackInfo ci) {
        for (GpuBuffer buffer : this.available) {
            final int idle = this.polydium$idleFrames.getInt(buffer) + 1;
            if (idle > POLYDIUM_MAX_IDLE_FRAMES) {
                this.polydium$idleFrames.removeInt(buffer);
                buffer.close();
                continue;
            }
            this.polydium$idleFrames.put(buffer, idle);
            this.polydium$kept.add(buffer);
        }
        this.available.clear();
    }

    @Inject(method = "endFrame", at = @At("RETURN"))
    private void polydium$restoreIdleBuffers(GpuDevice device, CallbackInfo ci) {
        this.available.addAll(this.polydium$kept);
        this.polydium$kept.clear();
    }
}
