/*
 * Caches a Display entity's view range in a plain float, so the render-distance check can skip a
 * synced-data lookup. The copy and the synced value stay in step only through the constructor hook
 * and the onSyncedDataUpdated hook. A view-range change that never reaches onSyncedDataUpdated
 * therefore leaves the copy stale while the toggle is on.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keeps a copy of the synced view range, refreshed at construction and whenever that datum updates; when
// syncedDataCopies is on, shouldRenderAtSqrDistance reads the copy instead of calling getViewRange().
@Mixin(Display.class)
public abstract class MixinDisplayViewRange {
    @Shadow
    @Final
    private static EntityDataAccessor<Float> DATA_VIEW_RANGE_ID;

    @Unique
    private float polydium$viewRange;

    /**
     * Runs after the constructor finishes, so the entity data it built can be read.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$initViewRange(CallbackInfo ci) {
        this.polydium$storeViewRange();
    }

    /**
     * HEAD refreshes the copy before the rest of onSyncedDataUpdated runs. Updates to any other
     * accessor leave the copy unchanged.
     */
    @Inject(method = "onSyncedDataUpdated(Lnet/minecraft/network/syncher/EntityDataAccessor;)V", at = @At("HEAD"))
    private void polydium$updateViewRange(EntityDataAccessor<?> accessor, CallbackInfo ci) {
        if (DATA_VIEW_RANGE_ID.equals(accessor)) {
            this.polydium$storeViewRange();
        }
    }

    @WrapOperation(method = "shouldRenderAtSqrDistance", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Display;getViewRange()F"))
    private float polydium$storedViewRange(Display self, Operation<Float> original) {
        // With the toggle off the original getViewRange call runs. The copy keeps being refreshed
        // either way, so switching the toggle back on needs no resync.
        return PolydiumToggles.syncedDataCopies ? this.polydium$viewRange : original.call(self);
    }

    @Unique
    private void polydium$storeViewRange() {
        // Cast through Object because the mixin class does not extend Entity at compile time,
        // while at runtime this is a Display.
        this.polydium$viewRange = ((Entity) (Object) this).getEntityData().get(DATA_VIEW_RANGE_ID);
    }
}
