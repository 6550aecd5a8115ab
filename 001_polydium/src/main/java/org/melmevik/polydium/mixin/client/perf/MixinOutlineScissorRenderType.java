/*
 * Runs inside the render type's method_60895, just before its mesh is drawn. When the
 * outlineScissor toggle is on and method_24295 returns true for this type, it passes the mesh and
 * the current projection and model-view matrices to OutlineScissor.measureDraw. These are the
 * bounds the later outline scissor uses.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1921;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Measures every outline draw's bounds as it draws, from its geometry and the current matrices,
// for the scissor used later.
@Mixin(class_1921.class)
public abstract class MixinOutlineScissorRenderType {

    @Shadow
    public abstract boolean method_24295();

    @Inject(
        method = "method_60895",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_286;method_43433(Lnet/minecraft/class_9801;)V")
    )
    private void polydium$measureOutline(class_9801 mesh, CallbackInfo ci) {
        // Returns before reading any matrices when the toggle is off or method_24295 is false, so
        // other draws pay only for these two checks.
        if (!PolydiumToggles.outlineScissor || !method_24295()) return;
        // An identity comparison of the bound shader against the one method_34519 returns. It
        // tells measureDraw whether the draw uses that shader.
        boolean vanillaShader = RenderSystem.getShader() == class_757.method_34519();
        OutlineScissor.measureDraw(vanillaShader, mesh, RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix());
    }
}
