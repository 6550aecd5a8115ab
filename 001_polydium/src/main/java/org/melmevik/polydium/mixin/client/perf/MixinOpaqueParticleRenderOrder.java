/*
 * Puts OpaqueParticles.TERRAIN_SHEET at the front of the particle manager's static sheet-order
 * list. The hook runs once, at the end of that class's static initializer, so the vanilla list
 * already exists when it is rebuilt.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.class_3999;
import net.minecraft.class_702;

import org.melmevik.polydium.client.perf.OpaqueParticles;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Adds the opaque terrain sheet to the front of the particle render order so it gets rendered; its
// render type is handed out by MixinOpaqueSpriteParticle
@Mixin(class_702.class)
public abstract class MixinOpaqueParticleRenderOrder {

    @Shadow
    @Mutable
    @Final
    private static List<class_3999> field_17820;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void polydium$addOpaqueTerrainSheet(CallbackInfo ci) {
        // The field is reassigned with a new list rather than added to. The result is
        // [TERRAIN_SHEET, then every old entry in its original order], so the opaque sheet is
        // drawn before all the others.
        field_17820 = ImmutableList.<class_3999>builder()
            .add(OpaqueParticles.TERRAIN_SHEET)
            .addAll(field_17820)
            .build();
    }
}
