/*
 * When PolydiumToggles.hideLevelLoadingScreen is on, skips both method_25394 and method_25420
 * entirely while field_1687 of the class_310 instance is non-null.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3928;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_3928.class)
public abstract class MixinHideLevelLoadingScreen {
    /** Skips rendering while a level is loaded; without a level the screen renders as usual. */
    @WrapMethod(method = {"method_25394", "method_25420"})
    private void polydium$skipRender(class_332 graphics, int mouseX, int mouseY, float partialTick, Operation<Void> original) {
        // If either condition fails, the original runs with the same arguments, so nothing changes
        // when the toggle is off.
        if (!PolydiumToggles.hideLevelLoadingScreen || class_310.method_1551().field_1687 == null) {
            original.call(graphics, mouseX, mouseY, partialTick);
        }
    }
}
