/*
 * Trims per-frame work in SkyboxManager. extractSkyboxes gets one reused identity matrix instead
 * of new allocations, and it starts by clearing the renderer it was given. containsEnabled is
 * replaced by a direct scan of the shadowed activeSkies list.
 */
package org.melmevik.polydium.mixin.client.perf.skyboxify;

import btw.lowercase.skyboxify.skybox.impl.Skybox;
import btw.lowercase.skyboxify.skybox.renderer.SkyFeatureRenderer;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "btw/lowercase/skyboxify/skybox/SkyboxManager", remap = false)
public class MixinSkyboxManager {
    @Unique
    private final Matrix4f polydium$modelView = new Matrix4f();

    // Hand back one reused matrix, reset to identity, instead of allocating a fresh Matrix4f
    // in extractSkyboxes.
    @WrapOperation(method = "extractSkyboxes", at = @At(value = "NEW", target = "()Lorg/joml/Matrix4f;"), require = 0)
    private Matrix4f polydium$reuseModelView(Operation<Matrix4f> original) {
        return this.polydium$modelView.identity();
    }

    // Clear the renderer at the start of every extract so it only holds submits recorded this frame.
    @Inject(method = "extractSkyboxes", at = @At("HEAD"), require = 0)
    private void polydium$dropStaleSubmits(CallbackInfo ci, @Local(argsOnly = true) SkyFeatureRenderer renderer) {
        // Runs at HEAD, before any skybox records work, so submits left from an earlier extract
        // are gone before new ones are added.
        renderer.clear();
    }

    // Returns whether any active skybox belongs to the given dimension, comparing keys with equals.
    @WrapMethod(method = "containsEnabled", require = 0)
    private boolean polydium$containsEnabled(class_5321<class_1937> resourceKey, Operation<Boolean> original) {
        // original is never called, and an empty activeSkies list yields false.
        for (Skybox skybox : this.activeSkies) {
            // The Object cast only lets equals be called on the key; a match on any active skybox
            // returns true at once.
            if (((Object) resourceKey).equals(skybox.dimension()))
                return true;
        }
        return false;
    }

    @Shadow
    @Final
    private List<Skybox> activeSkies;
}
