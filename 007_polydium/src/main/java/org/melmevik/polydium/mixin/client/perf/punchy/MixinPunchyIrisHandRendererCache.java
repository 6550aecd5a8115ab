/*
 * Makes the hand-renderer reflection lookup return false without running when no mod with id
 * "iris" is loaded.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = FirstPersonHandsAndItemsRenderer.class, priority = 1100)
public class MixinPunchyIrisHandRendererCache {

    /**
     * Read once when the class initializes, so the loader is not queried on every call.
     */
    @Unique private static final boolean POLYDIUM$IRIS_LOADED = FabricLoader.getInstance().isModLoaded("iris");

    @WrapMethod(method = "punchy$resolveIrisHandRendererReflection", remap = false, require = 0)
    private static boolean polydium$skipWithoutIris(Operation<Boolean> original) {
        // The && short-circuits, so the original is called only when that mod is present.
        return POLYDIUM$IRIS_LOADED && original.call();
    }
}
