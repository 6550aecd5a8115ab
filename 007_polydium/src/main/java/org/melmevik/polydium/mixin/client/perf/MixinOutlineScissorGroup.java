/*
 * Exposes a render-type feature group's draw list and its list of prepared render types to
 * OutlineScissor, and changes how getOrAddDraw creates draws. When a new draw is appended, the
 * sorting argument is dropped for every topology except quads. The returned draw is marked for
 * outline tracking when OutlineScissor is active and the render type is an outline in the
 * POSITION_TEX_COLOR format. A marked draw then records mesh extents on each later append.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(targets = "net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer$Group")
public abstract class MixinOutlineScissorGroup implements OutlineScissor.DrawGroup {

    @Shadow @Final private List<StagedVertexBuffer.Draw> draws;
    @Shadow @Final private List<PreparedRenderType> drawRenderTypes;

    /**
     * Returns the shadowed field itself, so callers see draws added after the call.
     */
    @Override
    public List<StagedVertexBuffer.Draw> polydium$draws() {
        return this.draws;
    }

    /**
     * Returns the shadowed prepared-type list itself, in the same way as the draw list.
     */
    @Override
    public List<PreparedRenderType> polydium$drawRenderTypes() {
        return this.drawRenderTypes;
    }

    // only quad draws keep their vertex sorting; every other topology is left unsorted
    @ModifyArg(
        method = "getOrAddDraw",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/StagedVertexBuffer;appendDraw(Lcom/mojang/renderpearl/api/vertex/VertexFormat;Lcom/mojang/renderpearl/api/pipeline/PrimitiveTopology;Lcom/mojang/blaze3d/vertex/VertexSorting;)Lnet/minecraft/client/renderer/StagedVertexBuffer$Draw;"),
        index = 2
    )
    private @Nullable VertexSorting polydium$sortQuadsOnly(VertexFormat format, PrimitiveTopology topology, @Nullable VertexSorting sorting) {
        // Index 2 is the sorting parameter of appendDraw. For example, a LINES draw gets null
        // sorting while a QUADS draw keeps the sorting it was given.
        return topology == PrimitiveTopology.QUADS ? sorting : null;
    }

    @ModifyExpressionValue(
        method = "getOrAddDraw",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/StagedVertexBuffer;appendDraw(Lcom/mojang/renderpearl/api/vertex/VertexFormat;Lcom/mojang/renderpearl/api/pipeline/PrimitiveTopology;Lcom/mojang/blaze3d/vertex/VertexSorting;)Lnet/minecraft/client/renderer/StagedVertexBuffer$Draw;")
    )
    private StagedVertexBuffer.Draw polydium$trackOutlineDraw(StagedVertexBuffer.Draw draw, @Local(argsOnly = true) RenderType renderType) {
        // The mark applies to the value appendDraw returns, so only newly appended draws are
        // marked. All three conditions must hold, and the format is compared by reference.
        if (OutlineScissor.active() && renderType.isOutline() && renderType.format() == DefaultVertexFormat.POSITION_TEX_COLOR) ((OutlineScissor.Draw) draw).polydium$trackOutline();
        return draw;
    }

}
