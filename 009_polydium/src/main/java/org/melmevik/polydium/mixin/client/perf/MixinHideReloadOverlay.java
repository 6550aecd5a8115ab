/*
 * Wraps the overlay's render step and, when the hideReloadOverlay toggle and the shadowed
 * field_18219 flag are both set, draws only the current screen instead. Completion is detected
 * through field_17767 and the field_17771 value, the result goes to the shadowed consumer, and the
 * overlay is removed through the client's method_18502. The original render never runs on this
 * path.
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

/**
 * Polydium's option to hide the overlay that normally displays while resources are reloaded.
 */
@Mixin(class_425.class)
public abstract class MixinHideReloadOverlay {
    @Shadow @Final private boolean field_18219;
    @Shadow @Final private class_310 field_18217;
    @Shadow @Final private class_4011 field_17767;
    @Shadow @Final private Consumer<Optional<Throwable>> field_18218;
    /**
     * The only non-final shadow; the completion branch runs only while it equals -1.
     */
    @Shadow private long field_17771;

    /**
     * Instead of rendering the overlay, renders the current screen (if any) and, once the reload
     * finishes, reports its result, resizes the screen to the window and removes the overlay.
     * Falls through to the original rendering when the option is off, or when there is neither a
     * level nor a screen.
     */
    @WrapMethod(method = "method_25394")
    private void polydium$skipReloadRender(class_332 graphics, int mouseX, int mouseY, float partialTick, Operation<Void> original) {
        // If either condition is false, vanilla rendering runs unchanged.
        if (!PolydiumToggles.hideReloadOverlay || !this.field_18219) {
            original.call(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // With nothing to draw underneath, the original render keeps the overlay visible.
        if (this.field_18217.field_1687 == null && this.polydium$screen() == null) {
            original.call(graphics, mouseX, mouseY, partialTick);
            return;
        }

        if (this.polydium$screen() != null) {
            this.polydium$screen().method_47413(graphics, mouseX, mouseY, partialTick);
        }

        // Finished only when method_18787 reports true; method_18849 then runs, and anything it
        // throws is handed to the consumer as Optional.of rather than propagating.
        if (this.field_17771 == -1L && this.field_17767.method_18787()) {
            try {
                this.field_17767.method_18849();
                this.field_18218.accept(Optional.empty());
            } catch (Throwable throwable) {
                this.field_18218.accept(Optional.of(throwable));
            }

            // The screen is looked up again after the consumer runs, so the resize targets
            // whichever screen is current at that point.
            if (this.polydium$screen() != null) {
                class_1041 window = this.field_18217.method_22683();
                // Resized to the window's method_4486 by method_4502 dimensions.
                this.polydium$screen().method_25423(window.method_4486(), window.method_4502());
            }

            this.polydium$closeOverlay();
        }
    }

    @Unique
    private class_437 polydium$screen() {
        return this.field_18217.field_1755;
    }

    @Unique
    private void polydium$closeOverlay() {
        // Passing null to method_18502 removes this overlay, so later frames no longer reach this
        // wrap.
        this.field_18217.method_18502(null);
    }
}
