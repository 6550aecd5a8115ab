/*
 * Wraps Iris's HandRenderer.renderSolid and renderTranslucent so their bodies run only when
 * Iris.isPackInUseQuick() reports a shaderpack in use; otherwise the call returns without running
 * the original. Both methods share one handler, so they must keep the same parameter list. require
 * = 0 and expect = 0 let the mixin load when the class or methods are absent.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Skips Iris's own hand rendering ({@code renderSolid} and
 * {@code renderTranslucent}) when no shaderpack is in use.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pathways.HandRenderer", remap = false)
public class MixinHandRenderer {
    @WrapMethod(method = {"renderSolid", "renderTranslucent"}, require = 0, expect = 0)
    private void polydium$skipWithoutPack(
        Matrix4fc modelMatrix,
        float tickDelta,
        Camera camera,
        CameraRenderState cameraRenderState,
        GameRenderer gameRenderer,
        WorldRenderingPipeline pipeline,
        Operation<Void> original
    ) {
        // When this is false the original is never called, so the wrapped method has no effect for
        // that call.
        if (Iris.isPackInUseQuick()) {
            original.call(modelMatrix, tickDelta, camera, cameraRenderState, gameRenderer, pipeline);
        }
    }
}
