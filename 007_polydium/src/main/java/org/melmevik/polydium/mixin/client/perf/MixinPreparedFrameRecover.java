/*
 * Hooks the head of FeatureRenderDispatcher.prepareFrameWithContext to clean up after an earlier
 * frame that did not finish. It reads the prepared frame and the staged vertex buffer through
 * accessor casts. It closes the frame if it still holds a context, and it resets every feature
 * renderer and clears the frame's collections if submits or draws remain. Finally it drops any
 * half-built staging data. A RuntimeException while closing or resetting is logged and skipped, so
 * preparation goes on.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererMap;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A feature renderer that throws mid-frame leaves the dispatcher's frame state dirty. Before
 * the next frame is prepared, any frame left open is closed and the renderers and staging
 * buffer are reset; the failed frame is lost.
 */
@Mixin(FeatureRenderDispatcher.class)
public abstract class MixinPreparedFrameRecover {

    @Shadow
    @Final
    private FeatureRenderDispatcher.PreparedFrame preparedFrame;

    @Shadow
    @Final
    private StagedVertexBuffer stagedVertexBuffer;

    @Shadow
    @Final
    private FeatureRendererMap featureRenderers;

    @Inject(method = "prepareFrameWithContext", at = @At("HEAD"))
    private void polydium$closeAbandonedFrame(
            FeatureFrameContext context, SubmitNodeStorage submitNodeStorage, CallbackInfoReturnable<FeatureRenderDispatcher.PreparedFrame> cir
    ) {
        PreparedFrameAccessor frame = (PreparedFrameAccessor) preparedFrame;
        // A non-null context is taken to mean the frame is still open.
        if (frame.polydium$context() != null) {
            LoggerFactory.getLogger("polydium/perf").warn("Closing a feature frame left open by an earlier render error");
            try {
                preparedFrame.close();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("polydium/perf").warn("Failed to fully close the abandoned feature frame", e);
            }
        }

        StagedVertexBufferAccessor staged = (StagedVertexBufferAccessor) stagedVertexBuffer;
        // Leftover submits or staged draws mean the previous frame stopped before its renderers
        // finished, so each renderer gets finishExecute with the new context.
        if (!frame.polydium$allSubmits().isEmpty() || !staged.polydium$draws().isEmpty()) {
            for (FeatureRenderer<?> renderer : featureRenderers.values()) {
                try {
                    renderer.finishExecute(context);
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger("polydium/perf").warn("Failed to reset feature renderer {}", renderer, e);
                }
            }
            stagedVertexBuffer.endDraw();
            // The frame's submit and group collections are emptied so the new frame starts with
            // none.
            frame.polydium$allSubmits().clear();
            frame.polydium$groupsByPhase().clear();
            frame.polydium$groupsByFeature().clear();
        }

        ByteBufferBuilder staging = staged.polydium$stagingBuffer();
        // A non-null last vertex builder means a draw was mid-build. The references are cleared,
        // and any partial result is built and closed so the staging buffer holds nothing.
        if (staged.polydium$lastVertexBuilder() != null) {
            staged.polydium$setLastVertexBuilder(null);
            staged.polydium$setLastBuildingDraw(null);

            ByteBufferBuilder.Result partial = staging.build();
            if (partial != null) {
                partial.close();
            }
        }
        // Runs on every call, even when nothing was left over.
        staging.discard();
    }
}
