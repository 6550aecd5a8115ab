/*
 * Lets one renderItem call reuse the vertex consumer it got for a render type instead of calling
 * getBuffer again. Each getBuffer call inside renderItem is wrapped. The wrapper remembers the
 * last item submit, render type and returned builder in three fields. When the same submit asks
 * again for the same type, and that type allows consecutive geometry to be consolidated, the
 * stored builder is returned. Foiled items always go straight to the original call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reuse the last vertex builder for repeated {@code getBuffer} calls with the same {@link RenderType}
 * within one {@code renderItem} call.
 */
@Mixin(ItemFeatureRenderer.class)
public abstract class MixinItemVertexBuilderReuse {
    @Unique
    private SubmitNodeStorage.ItemSubmit polydium$lastSubmit;

    @Unique
    private RenderType polydium$lastRenderType;

    @Unique
    private VertexConsumer polydium$lastVertexBuilder;

    @WrapOperation(
            method = "renderItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;getBuffer(Lnet/minecraft/client/renderer/rendertype/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"
            )
    )
    private VertexConsumer polydium$reuseVertexBuilder(
            MultiBufferSource.BufferSource bufferSource, RenderType renderType, Operation<VertexConsumer> original, @Local(argsOnly = true) SubmitNodeStorage.ItemSubmit submit) {
        // Foiled submits neither read nor update the cached fields, so a cached entry from an
        // earlier plain submit stays as it was.
        if (submit.foilType() != ItemStackRenderState.FoilType.NONE) {
            // Skip caching for foiled items.
            return original.call(bufferSource, renderType);
        }
        // The test compares by identity. For example, two getBuffer calls for one submit with the
        // same RenderType object: the first misses and caches, and the second returns that builder
        // without calling getBuffer.
        if (submit == this.polydium$lastSubmit && renderType == this.polydium$lastRenderType && renderType.canConsolidateConsecutiveGeometry()) {
            return this.polydium$lastVertexBuilder;
        }

        // On a miss, the new builder replaces the previous entry, so only the most recent type is
        // remembered.
        VertexConsumer builder = original.call(bufferSource, renderType);
        this.polydium$lastSubmit = submit;
        this.polydium$lastRenderType = renderType;
        this.polydium$lastVertexBuilder = builder;
        return builder;
    }

    /**
     * Clearing at HEAD as well as RETURN means an entry left behind by a call that exited by
     * throwing can never match in the next call.
     */
    @Inject(method = "renderItem", at = {@At("HEAD"), @At("RETURN")})
    private void polydium$forgetVertexBuilder(CallbackInfo ci) {
        this.polydium$lastSubmit = null;
        this.polydium$lastRenderType = null;
        this.polydium$lastVertexBuilder = null;
    }
}
