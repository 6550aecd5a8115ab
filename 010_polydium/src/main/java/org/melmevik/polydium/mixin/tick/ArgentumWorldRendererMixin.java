/*
 * Advances TickCulling.frame at the start of each non-shadow renderEntities call. It also stamps
 * every entity passed to m_04725208 in that pass with the current frame, which EntityMixin later
 * compares so WorldMixin can tell which entities were not drawn. Both hooks check isShadowPass, so
 * a shadow pass neither starts a frame nor stamps entities.
 */
package org.melmevik.polydium.mixin.tick;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.rdh.argentum.impl.render.terrain.ArgentumWorldRenderer;

import net.minecraft.unmapped.C_32232284;
import net.minecraft.unmapped.C_42232651;

import org.melmevik.polydium.client.TickCulling;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// stamps the entities argentum draws each frame, so the ones that weren't drawn can have their tick culled

@Mixin(value = ArgentumWorldRenderer.class, remap = false)
public abstract class ArgentumWorldRendererMixin {
    @Inject(
            method = "renderEntities",
            at = @At("HEAD")
    )
    private void polydium$nextFrame(CallbackInfoReturnable<Integer> cir) {
        // The counter moves before any entity is stamped, so stamps left from the previous frame
        // no longer match.
        if (!((ArgentumWorldRenderer) (Object) this).getEntityInstancing().isShadowPass()) TickCulling.frame++;
    }

    // mark with a frame stamp rather than a flag, so nothing has to be reset each frame.
    // shadow passes are skipped so entities only seen by the shadow map don't count as rendered.
    @WrapOperation(
            method = "renderEntities",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_32232284;m_04725208(Lnet/minecraft/unmapped/C_42232651;F)Z",
                    remap = true
            )
    )
    private boolean polydium$markRendered(C_32232284 instance, C_42232651 entity, float tickDelta, Operation<Boolean> original) {
        // The stamp is set before the original call, whatever it returns, so an entity counts as
        // rendered once it is passed to m_04725208 in a main pass.
        if (!((ArgentumWorldRenderer) (Object) this).getEntityInstancing().isShadowPass()) ((TickCulling.Rendered) entity).polydium$markRendered();
        return original.call(instance, entity, tickDelta);
    }
}
