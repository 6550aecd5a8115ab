/*
 * Lets consecutive getVertexBuilder calls inside ItemFeatureRenderer.prepareMainSubmit share one
 * builder. The last submit, render type and builder are remembered in three fields. A later call
 * with the same submit and render type, where that type can consolidate consecutive geometry, gets
 * the remembered builder instead of a new one. buildGroup clears the memory at its start and at
 * its return, so nothing carries over between groups.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFeatureRenderer.class)
public abstract class MixinItemVertexBuilderReuse {
    @Unique private ItemFeatureRenderer.Submit polydium$lastSubmit;
    @Unique private RenderType polydium$lastRenderType;
    @Unique private VertexConsumer polydium$lastVertexBuilder;

    @WrapOperation(
        method = "prepareMainSubmit",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/feature/ItemFeatureRenderer;getVertexBuilder(Lnet/minecraft/client/renderer/rendertype/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;")
    )
    private VertexConsumer polydium$reuseVertexBuilder(
        ItemFeatureRenderer renderer,
        RenderType renderType,
        Operation<VertexConsumer> original,
        @Local(argsOnly = true) ItemFeatureRenderer.Submit submit
    ) {
        // Both checks compare by identity. A different submit, another render type or a type that
        // cannot consolidate falls through and fetches a fresh builder.
        if (submit == polydium$lastSubmit && renderType == polydium$lastRenderType && renderType.canConsolidateConsecutiveGeometry()) {
            return polydium$lastVertexBuilder;
        }

        // Every fresh builder replaces the remembered triple, so only the most recent submit and
        // render type can be reused.
        VertexConsumer builder = original.call(renderer, renderType);
        polydium$lastSubmit = submit;
        polydium$lastRenderType = renderType;
        polydium$lastVertexBuilder = builder;
        return builder;
    }

    @Inject(method = "buildGroup", at = {@At("HEAD"), @At("RETURN")})
    private void polydium$forgetVertexBuilder(CallbackInfo ci) {
        polydium$lastSubmit = null;
        polydium$lastRenderType = null;
        polydium$lastVertexBuilder = null;
    }
}
