/*
 * Hooks method_60895 of class_1921$class_4687 just before the mesh's vertices are uploaded. It
 * passes the mesh and the current projection and model-view matrices to
 * OutlineScissor.measureDraw. It does nothing unless the outlineScissor toggle is on and
 * method_24295() returns true.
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
 * Measures the screen area of outlined draws before their vertices are uploaded, using the
 * current projection and model-view matrices.
 */
@Mixin(targets = "net/minecraft/class_1921$class_4687")
public abstract class MixinOutlineScissorRenderType {
    @Shadow
    @Final
    private RenderPipeline field_56922;

    @Shadow
    public abstract boolean method_24295();

    @Inject(method = "method_60895", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexFormat;uploadImmediateVertexBuffer(Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/buffers/GpuBuffer;"))
    private void polydium$measureOutline(class_9801 mesh, CallbackInfo ci) {
        if (!PolydiumToggles.outlineScissor || !method_24295()) {
            return;
        }
        RenderPipeline pipeline = field_56922;
        // The pipelines are compared by identity, so only class_10799.field_56842 and field_56843
        // count as translucent. Any other pipeline, even one with equal settings, is passed as not
        // translucent.
        boolean translucent = pipeline == class_10799.field_56842 || pipeline == class_10799.field_56843;
        OutlineScissor.measureDraw(translucent, mesh, RenderSystem.getProjectionMatrix(), RenderSystem.getModelViewMatrix());
    }
}
