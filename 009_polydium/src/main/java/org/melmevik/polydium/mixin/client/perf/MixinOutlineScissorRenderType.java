/*
 * Just before an immediate vertex upload in method_60895, draws whose method_24295 returns true
 * are reported to OutlineScissor.measureDraw when the outlineScissor toggle is on. The level
 * projection and current model-view matrix are passed along. The draw itself is not changed.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10799;
import net.minecraft.class_1921;
import net.minecraft.class_9801;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1921.class)
public abstract class MixinOutlineScissorRenderType {
    @Shadow public abstract boolean method_24295();
    @Shadow public abstract RenderPipeline method_73243();

    @Inject(method = "method_60895",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexFormat;uploadImmediateVertexBuffer(Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/buffers/GpuBuffer;"))
    private void polydium$measureOutline(class_9801 mesh, CallbackInfo ci) {
        if (!PolydiumToggles.outlineScissor || !this.method_24295()) return;
        RenderPipeline pipeline = this.method_73243();
        // The flag is true only when the pipeline is one of the two class_10799 pipelines,
        // compared by reference.
        OutlineScissor.measureDraw(pipeline == class_10799.field_56842 || pipeline == class_10799.field_56843,
                mesh, OutlineScissor.levelProjection(), RenderSystem.getModelViewMatrix());
    }
}
