/*
 * Routes the HUD draw call inside m_08357947 through HudCache.render. The cache may draw the HUD
 * itself via the supplied callback.
 */
package org.melmevik.polydium.mixin.hud;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_97866173;

import org.melmevik.polydium.client.HudCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(C_03140863.class)
public abstract class GameRendererMixin {
    // Let the HUD cache replace the live render.
    @WrapOperation(method = "m_08357947(FJ)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_97866173;m_94668477(F)V"))
    private void polydium$cacheHud(C_97866173 instance, float tickProgress, Operation<Void> original) {
        // A false result falls back to the live draw here. If render had already run the callback
        // and then returned false, the HUD would draw twice.
        if (!HudCache.render(instance, tickProgress, () -> original.call(instance, tickProgress))) original.call(instance, tickProgress);
    }
}
