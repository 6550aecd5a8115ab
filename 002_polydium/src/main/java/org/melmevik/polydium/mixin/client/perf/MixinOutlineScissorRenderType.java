/*
 * Measures geometry as it is drawn, filling the region that the post-pass and render-target mixins
 * later test and scissor to. Inside class_4687.method_60895, just before the vertex buffer upload,
 * a mesh is passed to OutlineScissor.measureDraw when the outlineScissor toggle is on and
 * method_24295 returns true. The current level projection and model-view matrix are passed along
 * with it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10799;
import net.minecraft.class_9801;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds {@link OutlineScissor} from {@code class_1921.class_4687.method_60895(class_9801)}: right
 * before the mesh's vertex buffer is uploaded, the mesh of an outline-affecting render type is
 * measured against the level projection and the current model-view matrix.
 */
@Mixin(targets = "net/minecraft/class_1921$class_4687")
public abstract class MixinOutlineScissorRenderType {
    /**
     * The pipeline of this render type, compared by identity against two class_10799 constants.
     */
    @Shadow
    @Final
    private RenderPipeline field_56922;

    @Shadow
    public abstract boolean method_24295();

    @Inject(method = "method_60895",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexFormat;uploadImmediateVertexBuffer(Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/buffers/GpuBuffer;"))
    private void polydium$measureOutline(class_9801 mesh, CallbackInfo ci) {
        // The toggle is tested first, so method_24295 is not called while the feature is off.
        if (PolydiumToggles.outlineScissor && method_24295()) {
            RenderPipeline pipeline = field_56922;
            // The flag is true only when the pipeline is the very instance field_56842 or
            // field_56843. An equal but separate pipeline object gives false.
            OutlineScissor.measureDraw(pipeline == class_10799.field_56842
                            || pipeline == class_10799.field_56843,
                    mesh, OutlineScissor.levelProjection(), RenderSystem.getModelViewMatrix());
        }
    }
}
