/*
 * Post-processes the render-type getter of three sprite particle classes. The type the original
 * method returns is passed to OpaqueParticles.renderType along with the particle's sprite, alpha
 * and runtime class, and OpaqueParticles' answer is returned instead. Priority 1100 is above
 * Mixin's default of 1000.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_3999;
import net.minecraft.class_4003;
import net.minecraft.class_638;
import net.minecraft.class_647;
import net.minecraft.class_6734;
import net.minecraft.class_727;

import org.melmevik.polydium.client.perf.OpaqueParticles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Lets OpaqueParticles replace the render type of these sprite particles, based on their sprite,
// alpha and class.
@Mixin(value = {class_727.class, class_647.class, class_6734.class}, priority = 1100)
public abstract class MixinOpaqueSpriteParticle extends class_4003 {

    // Exists only so the mixin can extend the sprite particle base class. Mixin does not merge
    // constructors of mixin classes into the target.
    protected MixinOpaqueSpriteParticle(class_638 level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @ModifyReturnValue(method = "method_18122", at = @At("RETURN"))
    private class_3999 polydium$opaqueRenderType(class_3999 type) {
        // getClass() yields the concrete target particle class at runtime, not the mixin type, so
        // OpaqueParticles can tell the three targets apart.
        return OpaqueParticles.renderType(type, field_17886, field_3841, getClass());
    }
}
