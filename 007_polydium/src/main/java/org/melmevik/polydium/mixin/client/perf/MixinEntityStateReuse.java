/*
 * Redirects the class_10017 creation inside method_62425 to EntityStateReuse.create, and leaves
 * the method unchanged if that call is not found.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.melmevik.polydium.client.perf.EntityStateReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_897.class)
public class MixinEntityStateReuse {

	@Redirect(method = "method_62425(Lnet/minecraft/class_1297;F)Lnet/minecraft/class_10017;", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_897;method_55269()Lnet/minecraft/class_10017;"), require = 0)
	private class_10017 polydium$reusedState(class_897<?, ?> renderer, class_1297 entity, float tickProgress) {
		// Only the renderer and entity reach create; the float tick progress is accepted to match
		// the redirect signature but is not used.
		return EntityStateReuse.create(renderer, entity);
	}

}
