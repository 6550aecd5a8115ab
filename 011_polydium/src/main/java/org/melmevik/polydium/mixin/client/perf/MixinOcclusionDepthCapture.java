package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_310;
import net.minecraft.class_761;

import org.melmevik.polydium.client.perf.OcclusionDepth;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link OcclusionDepth} capture the depth of the main render target
 * during world rendering, when it is able to.
 */
@Mixin(value = class_761.class, priority = 900)
public abstract class MixinOcclusionDepthCapture {
	@Inject(
		method = "method_62214",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11684;method_73002()V")
	)
	private void polydium$captureOpaqueDepth(CallbackInfo ci) {
		if (OcclusionDepth.canCapture()) {
			OcclusionDepth.capture(class_310.method_1551().method_1522());
		}
	}
}
