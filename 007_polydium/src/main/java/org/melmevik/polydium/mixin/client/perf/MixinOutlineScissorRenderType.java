/*
 * Carries an outline render type's model-view matrix from writeDynamicTransforms into the
 * PreparedRenderType that prepare returns. The first writeTransform argument is kept in a static
 * slot when the type is an outline. When prepare returns, that matrix is set on the prepared type
 * through OutlineScissor.ModelView and the slot is cleared.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(RenderType.class)
public abstract class MixinOutlineScissorRenderType {

    /**
     * Static, so it is shared by every render type. It carries the matrix only between a transform
     * write and the next outline prepare, and both must happen in that order on the same type.
     */
    @Unique private static Matrix4f polydium$outlineModelView;

    @Shadow public abstract boolean isOutline();

    // remembers the outline model-view written during prepare so it can be attached to the prepared type
    @ModifyArg(
        method = "writeDynamicTransforms",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicGpuData;writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"),
        index = 0
    )
    private Matrix4f polydium$keepOutlineModelView(Matrix4f modelView) {
        // The argument is returned unchanged, and only a reference to it is kept.
        if (this.isOutline()) polydium$outlineModelView = modelView;
        return modelView;
    }

    @ModifyReturnValue(method = "prepare", at = @At("RETURN"))
    private PreparedRenderType polydium$attachOutlineModelView(PreparedRenderType prepared) {
        if (this.isOutline()) {
            ((OutlineScissor.ModelView) prepared).polydium$setModelView(polydium$outlineModelView);
            // Clearing means an outline prepare with no transform write before it sets null, not a
            // matrix left over from an earlier type.
            polydium$outlineModelView = null;
        }
        return prepared;
    }

}
