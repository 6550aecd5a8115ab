/*
 * Declares no members or injectors for the listed Async Particles backend and Vulkan particle
 * classes, so it adds no behaviour of its own to them. @Pseudo lets loading go on when those
 * classes are absent.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Each class is listed under both the plain and the "fabric/"-prefixed package, so whichever
 * layout is present gets matched.
 */
@Pseudo
@Mixin(targets = {
    "fun/qu_an/minecraft/asyncparticles/client/core/backend/BackendCaps",
    "fun/qu_an/minecraft/asyncparticles/client/core/backend/Backends",
    "fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/vulkan/VkCompParticleRenderer",
    "fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/vulkan/VkCompParticleRenderer$SourceSlot",
    "fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/vulkan/VkCompParticleRenderer$SubmitSlot",
    "fabric/fun/qu_an/minecraft/asyncparticles/client/core/backend/Backends",
    "fabric/fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/vulkan/VkCompParticleRenderer",
    "fabric/fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/vulkan/VkCompParticleRenderer$SourceSlot",
    "fabric/fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/vulkan/VkCompParticleRenderer$SubmitSlot"
}, remap = false)
public class MixinVulkanBackendListAsyncParticles {
}
