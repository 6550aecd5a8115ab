/*
 * Wraps the m_54933694 check inside m_94668477, so HudCache can suppress the crosshair during
 * capture.
 */
package org.melmevik.polydium.mixin.hud;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_97866173;

import org.melmevik.polydium.client.HudCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Priority 10000, above Mixin's default of 1000, changes where this wrap is applied relative to
 * other mixins on C_97866173.
 */
@Mixin(value = C_97866173.class, priority = 10000)
public abstract class GameGuiCrosshairMixin {
    // Skip the crosshair on the captured frame when the cache defers it.
    @WrapOperation(method = "m_94668477", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_97866173;m_54933694()Z"))
    private boolean polydium$deferCrosshair(C_97866173 instance, Operation<Boolean> original) {
        // deferCrosshair is reached only while capturing and receives the original operation. A
        // true result makes m_94668477 see false; otherwise the real check decides.
        if (HudCache.capturing && HudCache.deferCrosshair(instance, original)) return false;
        return original.call(instance);
    }
}
