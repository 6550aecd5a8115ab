/*
 * Lowers the backend's device requirements so that devices without dynamic rendering, push
 * descriptors or synchronization2 can still be created, then adds them back where supported. The
 * static initializer strips the three extensions and the two matching features from the required
 * sets, keeping the feature objects aside. The device-creation wrap then re-adds each extension,
 * and its feature where one exists, only when the physical device reports support.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vulkan.VulkanBackend;
import com.mojang.blaze3d.vulkan.VulkanPhysicalDevice;
import com.mojang.blaze3d.vulkan.init.VulkanFeature;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanBackend.class)
public abstract class MixinVulkanLegacyFeatures {
    @Shadow @Final @Mutable public static Set<String> REQUIRED_DEVICE_EXTENSIONS;
    @Shadow @Final @Mutable public static Set<VulkanFeature> REQUIRED_DEVICE_FEATURES;
    @Shadow private static boolean isFeatureSupported(VkPhysicalDevice vkPhysicalDevice, VulkanFeature feature) { throw new AssertionError(); }

    /**
     * These hold the feature objects removed from the required set so they can be re-enabled per
     * device. Each stays null if the backend never listed that feature.
     */
    @Unique private static VulkanFeature polydium$dynamicRenderingFeature;
    @Unique private static VulkanFeature polydium$sync2Feature;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void polydium$relaxRequired(CallbackInfo ci) {
        // The set is copied into a HashSet so the removals work whatever kind of set the original
        // was. The result is frozen again with Set.copyOf.
        Set<String> extensions = new HashSet<>(REQUIRED_DEVICE_EXTENSIONS);
        extensions.remove("VK_KHR_dynamic_rendering");
        extensions.remove("VK_KHR_push_descriptor");
        extensions.remove("VK_KHR_synchronization2");
        REQUIRED_DEVICE_EXTENSIONS = Set.copyOf(extensions);

        Set<VulkanFeature> features = new HashSet<>();
        for (VulkanFeature feature : REQUIRED_DEVICE_FEATURES) {
            // Features are matched by name. Both are moved out of the required set regardless of
            // whether any device later supports them.
            if (feature.name().equals("dynamicRendering")) {
                polydium$dynamicRenderingFeature = feature;
            } else if (feature.name().equals("synchronization2")) {
                polydium$sync2Feature = feature;
            } else {
                features.add(feature);
            }
        }
        REQUIRED_DEVICE_FEATURES = Set.copyOf(features);
    }

    @WrapOperation(method = "createDevice(JLcom/mojang/blaze3d/shaders/ShaderSource;Lcom/mojang/blaze3d/shaders/GpuDebugOptions;Ljava/lang/Runnable;)Lcom/mojang/blaze3d/systems/GpuDevice;", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vulkan/VulkanBackend;createDevice(Ljava/util/Collection;Lcom/mojang/blaze3d/vulkan/VulkanPhysicalDevice;Ljava/util/Set;)Lorg/lwjgl/vulkan/VkDevice;"))
    private VkDevice polydium$enableWhenPresent(Collection<String> extensions, VulkanPhysicalDevice physicalDevice, Set<VulkanFeature> features, Operation<VkDevice> original) {
        // When FORCE is set, nothing is re-added, so the legacy paths run even on capable
        // hardware.
        if (!VulkanLegacyRendering.FORCE) {
            // The extension and its feature must both be supported before either one is enabled.
            if (physicalDevice.hasDeviceExtension("VK_KHR_dynamic_rendering") && isFeatureSupported(physicalDevice.vkPhysicalDevice(), polydium$dynamicRenderingFeature)) {
                extensions.add("VK_KHR_dynamic_rendering");
                features.add(polydium$dynamicRenderingFeature);
            }
            // Push descriptors need only the extension; no feature check is made.
            if (physicalDevice.hasDeviceExtension("VK_KHR_push_descriptor")) {
                extensions.add("VK_KHR_push_descriptor");
            }
            if (physicalDevice.hasDeviceExtension("VK_KHR_synchronization2") && isFeatureSupported(physicalDevice.vkPhysicalDevice(), polydium$sync2Feature)) {
                extensions.add("VK_KHR_synchronization2");
                features.add(polydium$sync2Feature);
            }
        }
        // The original creation always runs, with whatever extensions and features were added to
        // the sets it was given.
        return original.call(extensions, physicalDevice, features);
    }
}
