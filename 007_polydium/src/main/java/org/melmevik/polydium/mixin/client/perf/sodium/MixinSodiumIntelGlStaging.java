/*
 * Wraps the persistentMapping() query in the staging buffer constructor and answers false on
 * OpenGL devices whose vendor name contains "intel". On every other device the wrapped query's own
 * answer is passed through.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceFeatures;
import com.mojang.renderpearl.api.device.DeviceInfo;

import java.util.Locale;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports persistent mapping as unavailable to sodium's staging buffer on Intel OpenGL devices,
 * so the non-mapped staging path is used there. All other devices keep sodium's staging pick.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gpu.arena.staging.MojangStagingBuffer", remap = false)
public abstract class MixinSodiumIntelGlStaging {

    @WrapOperation(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/device/DeviceFeatures;persistentMapping()Z"
            )
    )
    private boolean polydium$noMappedStagingOnIntelGl(DeviceFeatures features, Operation<Boolean> original) {
        final DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
        // The backend name must equal "OpenGL" exactly, while the vendor is matched
        // case-insensitively as a substring; Locale.ROOT keeps the lowercasing the same whatever
        // the default locale.
        if ("OpenGL".equals(info.backendName()) && info.vendorName().toLowerCase(Locale.ROOT).contains("intel")) return false;
        return original.call(features);
    }
}
