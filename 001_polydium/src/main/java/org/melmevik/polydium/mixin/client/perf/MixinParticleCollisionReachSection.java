/*
 * After method_12256 sets a block state in a section, bumps the palette version of the container
 * returned by method_12265. This lets readers keyed on that version see the change.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2680;
import net.minecraft.class_2826;

import org.melmevik.polydium.client.perf.ParticleAirCollision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Bumps the block container's palette version after a block state is set in the section
@Mixin(class_2826.class)
public abstract class MixinParticleCollisionReachSection {
    /**
     * The cast to Reach holds because MixinParticleCollisionReach makes the palette container
     * class implement it. Hooking at RETURN places the bump after the whole write, including the
     * section's counts.
     */
    @Inject(
        method = "method_12256(IIILnet/minecraft/class_2680;Z)Lnet/minecraft/class_2680;",
        at = @At("RETURN")
    )
    private void polydium$bumpAfterCounts(CallbackInfoReturnable<class_2680> cir) {
        ((ParticleAirCollision.Reach) ((class_2826) (Object) this).method_12265()).polydium$bumpPaletteVersion();
    }
}
