/*
 * Makes triangle-fan support a condition for choosing and creating a Vulkan device on
 * portability-subset implementations. The backend's suitability check runs first. If it passes, a
 * device that advertises VK_KHR_portability_subset without the triangleFans feature is turned
 * down. At device creation, the same feature is added to the requested feature set whenever that
 * extension is among the enabled extensions. Fans are therefore both checked for and switched on,
 * using one shared feature descriptor.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.BackendCreationException;
import com.mojang.blaze3d.vulkan.VulkanBackend;
import com.mojang.blaze3d.vulkan.VulkanPhysicalDevice;
import com.mojang.blaze3d.vulkan.init.VulkanFeature;
import com.mojang.blaze3d.vulkan.init.VulkanPNextStruct;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Set;

import org.lwjgl.vulkan.KHRPortabilitySubset;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDevicePortabilitySubsetFeaturesKHR;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vulkan's portability subset makes {@code triangleFans} optional. Devices exposing
 * {@code VK_KHR_portability_subset} without the feature are rejected as unsuitable, and the
 * feature is enabled on device creation whenever that extension is in use.
 */
@Mixin(VulkanBackend.class)
public abstract class MixinVulkanPortabilityTriangleFans {

    /**
     * Shadow of the backend's own feature query. The body never runs, because Mixin binds calls to
     * the target method.
     */
    @Shadow private static boolean isFeatureSupported(final VkPhysicalDevice vkPhysicalDevice, final VulkanFeature feature) { throw new AssertionError(); }

    @Unique private static final VulkanFeature polydium$TRIANGLE_FANS = new VulkanFeature(
        new VulkanPNextStruct(KHRPortabilitySubset.VK_STRUCTURE_TYPE_PHYSICAL_DEVICE_PORTABILITY_SUBSET_FEATURES_KHR, VkPhysicalDevicePortabilitySubsetFeaturesKHR.SIZEOF),
        "triangleFans",
        VkPhysicalDevicePortabilitySubsetFeaturesKHR.TRIANGLEFANS
    );

    @Inject(method = "isDeviceSuitable", at = @At("RETURN"), cancellable = true)
    private static void polydium$requireTriangleFans(final VkPhysicalDevice vkPhysicalDevice, final CallbackInfoReturnable<Boolean> cir) throws BackendCreationException {
        // A device already rejected by the original checks stays rejected, and no physical-device
        // wrapper is opened for it.
        if (!cir.getReturnValue()) {
            return;
        }

        // try-with-resources closes the wrapper once the extension lookup and logging are done.
        try (final VulkanPhysicalDevice physicalDevice = new VulkanPhysicalDevice(vkPhysicalDevice)) {
            // Devices without the portability extension keep the original answer.
            if (physicalDevice.hasDeviceExtension("VK_KHR_portability_subset") && !isFeatureSupported(vkPhysicalDevice, polydium$TRIANGLE_FANS)) {
                LogUtils.getLogger().warn("Device [{}] does not have required feature [{}]", physicalDevice.deviceName(), "triangleFans");
                cir.setReturnValue(false);
            }
        }
    }

    @WrapOperation(method = "createDevice(JLcom/mojang/blaze3d/shaders/ShaderSource;Lcom/mojang/blaze3d/shaders/GpuDebugOptions;Ljava/lang/Runnable;)Lcom/mojang/blaze3d/systems/GpuDevice;", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vulkan/VulkanBackend;createDevice(Ljava/util/Collection;Lcom/mojang/blaze3d/vulkan/VulkanPhysicalDevice;Ljava/util/Set;)Lorg/lwjgl/vulkan/VkDevice;"))
    private VkDevice polydium$enableTriangleFans(final Collection<String> extensions, final VulkanPhysicalDevice physicalDevice, final Set<VulkanFeature> features, final Operation<VkDevice> original) {
		// The incoming feature set is changed in place before it reaches the original
		// createDevice, so that set must be modifiable.
		if (extensions.contains("VK_KHR_portability_subset")) {
            features.add(polydium$TRIANGLE_FANS);
        }
        return original.call(extensions, physicalDevice, features);
    }
}
