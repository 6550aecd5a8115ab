/*
 * Wraps method_25394 so that, with the toggle on and a reload running over a world or screen, only
 * the current screen is drawn. Once the tracker reports done and field_17771 is still -1, the
 * reload is completed here. The screen is then re-initialised and the overlay cleared from the
 * client.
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
 * The hideReloadOverlay toggle. While a resource reload runs with a world or
 * screen up, only the screen is drawn and the reload is finished without
 * drawing the overlay.
 */
@Mixin(class_425.class)
public abstract class MixinHideReloadOverlay {

	@Shadow
	@Final
	private boolean field_18219; // reloading

	@Shadow
	@Final
	private class_310 field_18217; // minecraft

	@Shadow
	@Final
	private class_4011 field_17767; // reloadStateTracker

	@Shadow
	@Final
	private Consumer<Optional<Throwable>> field_18218; // exceptionHandler

	@Shadow
	private long field_17771; // fadeOutStart

	// Skips drawing the overlay but still finishes the reload ourselves.
	@WrapMethod(method = "method_25394")
	private void polydium$skipReloadRender(class_332 context, int mouseX, int mouseY, float delta, Operation<Void> original) {
		// With the toggle off, or field_18219 false, the vanilla method runs untouched.
		if (!PolydiumToggles.hideReloadOverlay || !field_18219) {
			original.call(context, mouseX, mouseY, delta);
			return;
		}

		// With neither a world (field_1687) nor a screen there is nothing to show behind it, so
		// the overlay draws as usual.
		if (field_18217.field_1687 == null && this.polydium$screen() == null) {
			original.call(context, mouseX, mouseY, delta);
			return;
		}

		if (this.polydium$screen() != null) this.polydium$screen().method_47413(context, mouseX, mouseY, delta);

		// Finish the reload once it is complete.
		if (field_17771 == -1L && field_17767.method_18787()) {
			// Any Throwable from method_18849 goes to field_18218 instead of propagating, so the
			// screen refresh and close below still run.
			try {
				field_17767.method_18849();
				field_18218.accept(Optional.empty());
			} catch (Throwable t) {
				field_18218.accept(Optional.of(t));
			}

			// The screen is re-initialised at the window's method_4486 and method_4502 size.
			if (this.polydium$screen() != null) {
				class_1041 window = field_18217.method_22683();
				this.polydium$screen().method_25423(field_18217, window.method_4486(), window.method_4502());
			}

			// Passes null to method_18502, which is the only step here that removes the overlay.
			this.polydium$closeOverlay();
		}
	}

	@Unique
	private class_437 polydium$screen() {
		return field_18217.field_1755;
	}

	@Unique
	private void polydium$closeOverlay() {
		field_18217.method_18502(null);
	}
}
