/*
 * Keeps GlStateMirror in step with every gluPerspective call in four C_03140863 methods; require =
 * 6 fails mixin application unless six call sites are wrapped.
 */
package org.melmevik.polydium.mixin.glmirror;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_03140863;

import org.melmevik.polydium.client.GlStateMirror;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(C_03140863.class)
public abstract class GameRendererMixin {
    @WrapOperation(method = {"m_93047407", "m_38540407", "m_63866511(IFJ)V", "m_83399315"}, at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/glu/Project;gluPerspective(FFFF)V", remap = false), require = 6)
    private void polydium$mirrorPerspective(float fov, float aspect, float near, float far, Operation<Void> original) {
        // The GL call runs first and the mirror second, so both apply the same projection in the
        // same order.
        original.call(fov, aspect, near, far);
        GlStateMirror.perspective(fov, aspect, near, far);
    }
}
