/*
 * Replaces the class_897 factory call inside method_62425 with EntityStateReuse.create, which
 * receives both the renderer and the entity being extracted.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.melmevik.polydium.client.perf.EntityStateReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Obtains entity render states through EntityStateReuse instead of always creating a fresh one.
 */
@Mixin(class_897.class)
public class MixinEntityStateReuse {
	/**
	 * require = 0 lets loading continue if the factory call is not found; in that case
	 * method_62425 keeps creating a fresh state as before.
	 */
	@Redirect(
		method = "method_62425(Lnet/minecraft/class_1297;F)Lnet/minecraft/class_10017;",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_897;method_55269()Lnet/minecraft/class_10017;"),
		require = 0
	)
	private class_10017 polydium$reusedState(class_897<?, ?> renderer, class_1297 entity, float partialTicks) {
		// The partial tick is not passed on, so only the renderer and the entity decide what
		// create returns.
		return EntityStateReuse.create(renderer, entity);
	}
}
