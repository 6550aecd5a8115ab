/*
 * Changes the value returned by method_74255 on three class_3940 subclasses. The original layer is
 * passed through OpaqueParticles.layer together with field_62632 and field_62636.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_1058;
import net.minecraft.class_3940;
import net.minecraft.class_638;
import net.minecraft.class_647;
import net.minecraft.class_6734;
import net.minecraft.class_727;

import org.melmevik.polydium.client.perf.OpaqueParticles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets OpaqueParticles move these sprite particles to an opaque particle layer.
 */
@Mixin(value = {class_727.class, class_647.class, class_6734.class}, priority = 1100)
public abstract class MixinOpaqueSpriteParticle extends class_3940 {
	// Required because the mixin extends class_3940, which is what lets the handler read
	// field_62632 and field_62636.
	protected MixinOpaqueSpriteParticle(class_638 level, double x, double y, double z, class_1058 sprite) {
		super(level, x, y, z, sprite);
	}

	@ModifyReturnValue(method = "method_74255", at = @At("RETURN"))
	private class_3940.class_11941 polydium$opaqueLayer(class_3940.class_11941 layer) {
		// OpaqueParticles.layer receives the original layer first, and its result replaces it
		// unchanged.
		return OpaqueParticles.layer(layer, this.field_62632, this.field_62636);
	}
}
