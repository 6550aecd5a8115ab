/*
 * Declares an empty mixin over AsyncParticles' backend and Vulkan compute particle renderer
 * classes, listing each under both its plain and its "fabric/"-prefixed package. It adds no
 * members or injectors.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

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
public class MixinVulkanBackendListAsyncParticles {}
