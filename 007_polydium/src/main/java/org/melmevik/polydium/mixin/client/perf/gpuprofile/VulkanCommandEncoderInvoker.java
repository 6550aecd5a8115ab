/*
 * Mixin accessor interface on VulkanCommandEncoder: callers cast an encoder to it to invoke the
 * private endCommandBuffer and read the currentCommandBuffer field.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the encoder's {@code endCommandBuffer} and its current command
 * buffer.
 */
@Mixin(VulkanCommandEncoder.class)
public interface VulkanCommandEncoderInvoker {
    @Invoker("endCommandBuffer")
    void polydium$endCommandBuffer();

    /**
     * May return null, so callers must check before using the buffer.
     */
    @Accessor("currentCommandBuffer")
    @Nullable
    VkCommandBuffer polydium$currentCommandBuffer();
}
