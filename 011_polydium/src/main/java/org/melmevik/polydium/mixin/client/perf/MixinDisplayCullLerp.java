/*
 * Routes the culling box of display entities through EntityCullLerp.lerp, so during an entity pass
 * it is shifted to the interpolated position.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.AABB;

import org.melmevik.polydium.client.perf.EntityCullLerp;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DisplayRenderer.class)
public abstract class MixinDisplayCullLerp {
    /**
     * Replaces the value of Display.getBoundingBoxForCulling here; outside an entity pass, or for
     * an unmoved display, lerp hands the box back unchanged.
     */
    @ModifyExpressionValue(method = "getBoundingBoxForCulling(Lnet/minecraft/world/entity/Display;)Lnet/minecraft/world/phys/AABB;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Display;getBoundingBoxForCulling()Lnet/minecraft/world/phys/AABB;"))
    private AABB polydium$lerpCullBox(AABB base, @Local(argsOnly = true) Display display) {
        return EntityCullLerp.lerp(display, base);
    }
}
