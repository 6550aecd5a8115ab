/*
 * Wraps punchy$resolveIrisHandRendererReflection, which is merged into class_759, so that it
 * returns false without running whenever no mod with id "iris" is loaded.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = class_759.class, priority = 1100)
public class MixinPunchyIrisHandRendererCache {
    @Unique
    private static final boolean POLYDIUM$IRIS_LOADED =
        FabricLoader.getInstance().isModLoaded("iris");

    @WrapMethod(method = "punchy$resolveIrisHandRendererReflection", remap = false, require = 0)
    private static boolean polydium$skipWithoutIris(Operation<Boolean> original) {
        // Skip the reflective lookup entirely when Iris is not loaded.
        return POLYDIUM$IRIS_LOADED && original.call();
    }
}
