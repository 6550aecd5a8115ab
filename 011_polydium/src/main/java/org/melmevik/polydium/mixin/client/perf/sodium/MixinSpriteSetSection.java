/*
 * After a chunk section's render state is set or cleared, calls polydium$forgetSprites on that
 * section's render region.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.melmevik.polydium.client.perf.SpriteSet;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/RenderSection", remap = false)
public abstract class MixinSpriteSetSection {

	@Shadow
	@Final
	private RenderRegion region;

	/**
	 * With require = 0, a missing target method skips this hook instead of failing the mixin.
	 */
	@Inject(method = {"setRenderState", "clearRenderState"}, at = @At("TAIL"), require = 0)
	private void polydium$forgetRegionSprites(CallbackInfoReturnable<Boolean> cir) {
		// Regions that do not implement SpriteSet.Access are left alone.
		if (this.region instanceof SpriteSet.Access access) access.polydium$forgetSprites();
	}
}
