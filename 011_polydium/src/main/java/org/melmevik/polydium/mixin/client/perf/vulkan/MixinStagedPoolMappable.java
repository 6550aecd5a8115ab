/*
 * Makes some buffers that the staged vertex buffer pool creates mappable, by adding usage bit 2
 * when the pool calls createBuffer.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.StagedVertexBuffer$GpuBufferPool")
public abstract class MixinStagedPoolMappable {
    /**
     * Adds usage bit 2 to pool buffers created with the usage values 40 or 72, so they
     * can be written through a mapping.
     */
    @WrapOperation(
        method = "acquire",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/device/GpuDevice;createBuffer(Ljava/util/function/Supplier;IJ)Lcom/mojang/renderpearl/api/buffers/GpuBuffer;")
    )
    private GpuBuffer polydium$createMappable(GpuDevice device, Supplier<String> label, int usage, long size, Operation<GpuBuffer> original) {
        // Only the exact usage values 40 and 72 match, so 40 becomes 42 and 72 becomes 74; any
        // other usage is passed through unchanged, along with the label and size.
        final boolean frameGeometry = usage == 40 || usage == 72;
        if (frameGeometry) usage |= 2;
        return original.call(device, label, usage, size);
    }
}
