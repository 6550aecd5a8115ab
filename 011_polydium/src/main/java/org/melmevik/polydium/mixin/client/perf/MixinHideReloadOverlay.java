/*
 * When PolydiumToggles.hideReloadOverlay is on and field_18219 is true, draws no overlay while a
 * field_1687 level or a field_1755 screen exists, and completes the reload itself. Completion
 * waits until field_17771 is -1 and field_17767.method_18787 returns true. It then runs
 * method_18849, reports the outcome to field_18218, resizes any screen to the window, and passes
 * null to method_18502.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;
import net.minecraft.class_437;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_425.class)
public abstract class MixinHideReloadOverlay {
    @Shadow @Final private boolean field_18219;
    @Shadow @Final private class_310 field_18217;
    @Shadow @Final private class_4011 field_17767;
    @Shadow @Final private Consumer<Optional<Throwable>> field_18218;
    @Shadow private long field_17771;

    @WrapMethod(method = "method_25394")
    private void polydium$skipReloadRender(class_332 graphics, int mouseX, int mouseY, float partialTick, Operation<Void> original) {
        if (!PolydiumToggles.hideReloadOverlay || !this.field_18219) {
            original.call(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // with a level or a screen present, render that instead of the overlay and finish the reload once it is done
        if (this.field_18217.field_1687 != null || this.polydium$screen() != null) {
            // A level takes precedence: when field_1687 is set, the screen is not drawn here.
            if (this.field_18217.field_1687 == null)
                this.polydium$screen().method_47413(graphics, mouseX, mouseY, partialTick);

            if (this.field_17771 == -1L && this.field_17767.method_18787()) {
                try {
                    this.field_17767.method_18849();
                    this.field_18218.accept(Optional.empty());
                } catch (Throwable throwable) {
                    this.field_18218.accept(Optional.of(throwable));
                }

                if (this.polydium$screen() != null) {
                    class_1041 window = this.field_18217.method_22683();
                    this.polydium$screen().method_25423(window.method_4486(), window.method_4502());
                }

                this.polydium$closeOverlay();
            }
            return;
        }

        // With neither a level nor a screen present, the overlay renders as usual.
        original.call(graphics, mouseX, mouseY, partialTick);
    }

    @Unique
    private class_437 polydium$screen() {
        return this.field_18217.field_1755;
    }

    @Unique
    private void polydium$closeOverlay() {
        this.field_18217.method_18502(null);
    }
}
