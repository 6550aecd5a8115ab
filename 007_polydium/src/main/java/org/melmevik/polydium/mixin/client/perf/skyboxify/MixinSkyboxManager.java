/*
 * Changes the sky manager in three independent ways. extractSkyboxes gets one reused model-view
 * matrix wherever it would build a new Matrix4f. The renderer passed to extractSkyboxes is cleared
 * before any extraction, so submits from an earlier call do not linger. containsEnabled is
 * answered from activeSkies alone.
 */
package org.melmevik.polydium.mixin.client.perf.skyboxify;

import btw.lowercase.skyboxify.skybox.impl.Skybox;
import btw.lowercase.skyboxify.skybox.renderer.SkyFeatureRenderer;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reuses the model-view matrix, clears stale renderer submits and checks the
 * active skies directly for an enabled dimension.
 */
@Pseudo
@Mixin(targets = "btw.lowercase.skyboxify.skybox.SkyboxManager", remap = false)
public class MixinSkyboxManager {
    /**
     * Shared across calls: every replaced construction receives this same instance reset to
     * identity, so a caller holding it past the next replacement sees its values wiped.
     */
    @Unique
    private final Matrix4f polydium$modelView = new Matrix4f();

    @Shadow
    @Final
    private List<Skybox> activeSkies;

    @WrapOperation(
        method = "extractSkyboxes",
        at = @At(value = "NEW", target = "()Lorg/joml/Matrix4f;"),
        require = 0
    )
    private Matrix4f polydium$reuseModelView(Operation<Matrix4f> original) {
        return polydium$modelView.identity();
    }

    @Inject(
        method = "extractSkyboxes",
        at = @At("HEAD"),
        require = 0
    )
    private void polydium$dropStaleSubmits(
        CallbackInfo ci,
        @Local(argsOnly = true) SkyFeatureRenderer renderer
    ) {
        renderer.clear();
    }

    @WrapMethod(method = "containsEnabled", require = 0)
    private boolean polydium$containsEnabled(
        ResourceKey<Level> resourceKey,
        Operation<Boolean> original
    ) {
        // The original containsEnabled is never called; the key matches if any active sky's
        // dimension equals it, and an empty activeSkies gives false.
        for (Skybox skybox : activeSkies) {
            if (resourceKey.equals(skybox.dimension()))
                return true;
        }

        return false;
    }
}
