/*
 * Intercepts the combined colour and depth clear issued inside class_310.method_1523 and drops
 * that one call when every condition in the wrapper holds. Otherwise the call goes through
 * unchanged with its original arguments. The decision is re-evaluated on each call from the
 * instance's fields, the method's boolean argument and MainClearCompat.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.MainClearCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the per-frame colour+depth clear of the main framebuffer while a level
 * is rendering normally, unless MainClearCompat reports that the world clear
 * has been replaced.
 */
@Mixin(class_310.class)
public abstract class MixinSkipFirstMainClear {

    /**
     * Only the clearColorAndDepthTextures invocation matching this descriptor is wrapped, and
     * advanceGameTime is bound to method_1523's own boolean parameter through argsOnly.
     */
    @WrapOperation(
            method = "method_1523",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/CommandEncoder;clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;ILcom/mojang/blaze3d/textures/GpuTexture;D)V"
            )
    )
    private void polydium$skipClearBeforeLevel(CommandEncoder encoder, GpuTexture colorTexture, int clearColor,
                                               GpuTexture depthTexture, double clearDepth, Operation<Void> original,
                                               @Local(argsOnly = true) boolean advanceGameTime) {
        // The double cast lets the mixin body reach class_310 members, since at runtime this code
        // runs as part of that class.
        class_310 self = (class_310) (Object) this;
        // All five checks must pass to skip the clear. For example, a null field_1687 or a true
        // field_1743 falls through to the real clear.
        if (!self.field_1743 && self.method_53466() && advanceGameTime
                && self.field_1687 != null && !MainClearCompat.worldClearReplaced()) {
            // Returning without calling original means neither the colour texture nor the depth
            // texture is cleared by this call.
            return;
        }
        original.call(encoder, colorTexture, clearColor, depthTexture, clearDepth);
    }
}
