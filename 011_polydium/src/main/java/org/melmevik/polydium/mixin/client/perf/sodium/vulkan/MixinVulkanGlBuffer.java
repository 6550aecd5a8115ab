/*
 * Gives Sodium's GlBuffer a slot for a GpuBuffer through the VkBacked getter and setter. Under
 * Vulkan, the constructor also skips making a GL buffer name.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBuffer;

import net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.sodium.VkBacked;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = GlBuffer.class, remap = false)
public class MixinVulkanGlBuffer implements VkBacked {

    /**
     * Stays null until the VkBacked setter is called, and nothing in this class assigns it.
     */
    @Unique
    private GpuBuffer polydium$gpu;

    /**
     * While Vulkan is active, the constructor receives 0 in place of a glGenBuffers result, so no
     * GL call is made for the handle.
     */
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL20C;glGenBuffers()I"))
    private static int polydium$noGlHandle(final Operation<Integer> original) {
        return VulkanActive.active ? 0 : original.call();
    }

    @Override
    public GpuBuffer polydium$gpu() {
        return this.polydium$gpu;
    }

    @Override
    public void polydium$gpu(final GpuBuffer gpu) {
        this.polydium$gpu = gpu;
    }
}
