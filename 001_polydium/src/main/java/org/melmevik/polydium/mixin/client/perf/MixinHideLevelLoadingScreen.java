/*
 * Wraps two rendering methods of class_434 so that they run only when
 * PolydiumToggles.hideLevelLoadingScreen is off or class_310.method_1551().field_1687 is null;
 * otherwise the original call is skipped and nothing is drawn.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_434;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;

/// Skips rendering the level loading screen while a world is present, when
/// enabled.
@Mixin(class_434.class)
public abstract class MixinHideLevelLoadingScreen {
    /**
     * One wrapper serves both target methods, so both must share this four-argument signature.
     */
    @WrapMethod(method = {"method_25394", "method_25420"})
    private void polydium$skipRender(class_332 drawContext, int mouseX, int mouseY, float delta,
                                     Operation<Void> original) {
        // The toggle is read on every call, so a change applies on the next render.
        if (!PolydiumToggles.hideLevelLoadingScreen || class_310.method_1551().field_1687 == null) {
            original.call(drawContext, mouseX, mouseY, delta);
        }
    }
}
