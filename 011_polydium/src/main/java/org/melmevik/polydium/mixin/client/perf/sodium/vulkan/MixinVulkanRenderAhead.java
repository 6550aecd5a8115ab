package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.minecraft.class_310;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame pacing for the Vulkan backend: a fence ring bounds how many submitted frames may be in
 * flight, using Sodium's CPU render-ahead limit. Does nothing outside Vulkan sessions via the
 * {@link VulkanActive} guard.
 */
@Mixin(value = class_310.class, priority = 1500)
public class MixinVulkanRenderAhead {

    /** Frames submitted but not yet known complete (~one fence per rendered frame). */
    @Unique
    private final ArrayDeque<GpuFence> polydium$fences = new ArrayDeque<>();

    /** Submit index the last fence covered. */
    @Unique
    private long polydium$fencedSubmit;

    @Inject(method = "method_1523", at = @At("HEAD"))
    private void polydium$waitForGpu(final boolean tick, final CallbackInfo ci) {
        if (!VulkanActive.active) return;
        final int limit = Math.max(1, SodiumClientMod.options().advanced.cpuRenderAheadLimit);
        while (this.polydium$fences.size() > limit) {
            try (final GpuFence fence = this.polydium$fences.removeFirst()) {
                fence.awaitCompletion(Long.MAX_VALUE);
            }
        }
    }

    @Inject(method = "method_1523", at = @At("RETURN"))
    private void polydium$fenceFrame(final boolean tick, final CallbackInfo ci) {
        if (!VulkanActive.active) return;
        final long submit = VulkanDevice.active.createCommandEncoder().currentSubmitIndex();
        if (submit == this.polydium$fencedSubmit) return; // nothing was submitted this frame
        this.polydium$fencedSubmit = submit;
        this.polydium$fences.addLast(RenderSystem.getDevice().createCommandEncoder().createFence());
    }
}
