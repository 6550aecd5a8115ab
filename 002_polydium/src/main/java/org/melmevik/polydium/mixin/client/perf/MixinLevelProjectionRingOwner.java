/*
 * After every class_757 constructor returns, flags its field_60105 so MixinLevelProjectionRing
 * sends its method_71123 writes through a private ring. Running at RETURN means the field is
 * already assigned when it is cast.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_11286;
import net.minecraft.class_757;

import org.melmevik.polydium.client.perf.LevelProjectionRing;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class MixinLevelProjectionRingOwner {

    @Shadow
    @Final
    private class_11286 field_60105;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$markLevelProjection(CallbackInfo ci) {
        ((LevelProjectionRing) this.field_60105).polydium$useRing();
    }
}
