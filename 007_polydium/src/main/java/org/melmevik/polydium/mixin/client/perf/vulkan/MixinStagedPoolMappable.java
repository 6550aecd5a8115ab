/*
 * Intercepts buffer creation in the staged vertex pool's acquire. It adds bit 2 to two specific
 * usage values and runs every creation through VmaPolicy.pooled.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.function.Supplier;

import org.melmevik.polydium.client.perf.VmaPolicy;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.StagedVertexBuffer$GpuBufferPool")
public abstract class MixinStagedPoolMappable {
    @WrapOperation(
        method = "acquire",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/device/GpuDevice;createBuffer(Ljava/util/function/Supplier;IJ)Lcom/mojang/renderpearl/api/buffers/GpuBuffer;")
    )
    private GpuBuffer polydium$createMappable(GpuDevice device, Supplier<String> label, int usage, long size, Operation<GpuBuffer> original) {
        // Per-frame vertex and index buffers also get the mappable usage bit so they can be written directly
        boolean frameGeometry = usage == (GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST)
            || usage == (GpuBuffer.USAGE_INDEX | GpuBuffer.USAGE_COPY_DST);
        // For example, 40 becomes 42 and 72 becomes 74. Every other usage passes through
        // unchanged.
        if (frameGeometry) usage |= GpuBuffer.USAGE_MAP_WRITE;
        // This copy is needed because the lambda can capture only an effectively final variable.
        int finalUsage = usage;
        // The label and size pass through untouched, and only the creation call is wrapped.
        return VmaPolicy.pooled(() -> original.call(device, label, finalUsage, size));
    }
}
