/*
 * Calls InventoryClassPreload.start once method_51736 of the client reaches its end, after that
 * method's own work. How the preload runs is left to InventoryClassPreload.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.InventoryClassPreload;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts preloading the inventory screen classes so the first inventory
 * screen doesn't have to load them.
 */
@Mixin(class_310.class)
public abstract class MixinInventoryClassPreload {

	@Inject(method = "method_51736", at = @At("TAIL"))
	private void polydium$preloadInventoryClasses(CallbackInfo ci) {
		InventoryClassPreload.start();
	}

}
