/*
 * Wraps the mesh draw call inside a post pass's method_1293. When OutlineScissor recognises the
 * pass as an outline pass, it enables a GL scissor sized from the pass's output target field_1538,
 * runs the original draw, and then turns the scissor off again. All other passes draw unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_276;
import net.minecraft.class_283;
import net.minecraft.class_9801;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Clips an outline pass's draw to the outline bounds; the scissor is enabled around the draw only.
@Mixin(class_283.class)
public abstract class MixinOutlineScissorPostPass {

    @Shadow
    @Final
    public class_276 field_1538;

    @WrapOperation(
        method = "method_1293",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_286;method_43437(Lnet/minecraft/class_9801;)V")
    )
    private void polydium$drawInsideOutline(class_9801 mesh, Operation<Void> original) {
        // The double cast lets the mixin instance be passed as the target type, which the compiler
        // would otherwise reject. Short-circuiting means enableGlScissor is only called for
        // outline passes.
        boolean scissor = OutlineScissor.isOutlinePass((class_283) (Object) this)
            && OutlineScissor.enableGlScissor(field_1538.field_1482, field_1538.field_1481);
        try {
            // The finally block turns scissor off even if the draw throws, and only when this
            // wrapper turned it on.
            original.call(mesh);
        } finally {
            if (scissor) RenderSystem.disableScissor();
        }
    }
}
