/*
 * Gates Iris's PBR sprite activation on a static flag. Constructing a PBRSpriteHolder inside
 * getOrCreatePBRHolder sets the flag. The head injection on Iris's handler always cancels it and,
 * once the flag is set, marks this sprite's normal and specular sprites active itself. The flag is
 * never reset.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import com.bawnorton.mixinsquared.TargetHandler;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.irisshaders.iris.pbr.texture.PBRSpriteHolder;
import net.irisshaders.iris.pbr.texture.SpriteContentsExtension;
import net.minecraft.class_1058;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces Iris's iris$onTailMarkActive handler: PBR sprites are only marked active once any PBR holder
 * has been created.
 */
@Mixin(value = class_7764.class, priority = 1500)
public class MixinSpriteContents {

	/**
	 * Shared by all sprite contents; while false, every handler call returns right after
	 * cancelling.
	 */
	@Unique
	private static boolean polydium$anyPbrHolder;

	@Inject(method = "getOrCreatePBRHolder", at = @At(value = "NEW", target = "Lnet/irisshaders/iris/pbr/texture/PBRSpriteHolder;"), remap = false, require = 0, expect = 0)
	private void polydium$markPbrHolder(CallbackInfoReturnable<PBRSpriteHolder> cir) {
		polydium$anyPbrHolder = true;
	}

	@TargetHandler(mixin = "net.irisshaders.iris.mixin.texture.pbr.MixinSpriteContents", name = "iris$onTailMarkActive")
	@Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
	private void polydium$markPbrSpritesActive(CallbackInfo ci) {
		// Cancelling first means Iris's own handler body never runs, even on the early returns
		// below.
		ci.cancel();
		if (!polydium$anyPbrHolder) {
			return;
		}
		PBRSpriteHolder pbrHolder = ((SpriteContentsExtension) this).getPBRHolder();
		// A sprite without a holder has nothing to mark.
		if (pbrHolder == null) {
			return;
		}
		class_1058 normal = pbrHolder.getNormalSprite();
		class_1058 specular = pbrHolder.getSpecularSprite();
		// Either sprite may be absent on its own, so each is checked separately.
		if (normal != null) {
			SpriteUtil.INSTANCE.markSpriteActive(normal);
		}
		if (specular != null) {
			SpriteUtil.INSTANCE.markSpriteActive(specular);
		}
	}
}
