/*
 * Copies the float entry field_42370 from the entity's synced data into polydium$viewRange when
 * construction returns and whenever method_5674 is called with that entry. While
 * PolydiumToggles.syncedDataCopies is set, method_5640 reads this copy instead of calling
 * method_48869.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1297;
import net.minecraft.class_2940;
import net.minecraft.class_8113;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keeps a copy of the synced view range, refreshed on construction and on
// each update of that data entry, and reads it in the render distance check.
@Mixin(class_8113.class)
public abstract class MixinDisplayViewRange {

    @Shadow @Final private static class_2940<Float> field_42370;

    @Unique private float polydium$viewRange;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$initViewRange(CallbackInfo ci) {
        this.polydium$storeViewRange();
    }

    @Inject(method = "method_5674(Lnet/minecraft/class_2940;)V", at = @At("HEAD"))
    private void polydium$updateViewRange(class_2940<?> accessor, CallbackInfo ci) {
        // Runs at HEAD, before the target handles the update; updates to other entries leave the
        // copy unchanged.
        if (field_42370.equals(accessor)) {
            this.polydium$storeViewRange();
        }
    }

    @WrapOperation(method = "method_5640",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8113;method_48869()F"))
    private float polydium$storedViewRange(class_8113 display, Operation<Float> original) {
        // The copy is refreshed whether or not the toggle is set, so switching the toggle on needs
        // no resync.
        return PolydiumToggles.syncedDataCopies ? this.polydium$viewRange
            : original.call(display);
    }

    @Unique
    private void polydium$storeViewRange() {
        // The cast through Object lets the mixin call method_5841 on its own instance as a
        // class_1297.
        this.polydium$viewRange = (Float) ((class_1297) (Object) this).method_5841().method_12789(field_42370);
    }
}
