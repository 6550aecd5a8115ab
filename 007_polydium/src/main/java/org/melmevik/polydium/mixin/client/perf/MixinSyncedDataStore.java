/*
 * Wraps the DataItem.setValue call in both SynchedEntityData.set and assignValue, so that every
 * value stored through either path is also passed, with its accessor, to the owning holder when
 * that holder implements SyncedDataCopy.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;

import org.melmevik.polydium.client.perf.SyncedDataCopy;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mirrors synced-data writes into entities that opt into synced-data reads
 * (see {@link SyncedDataCopy}).
 */
@Mixin(SynchedEntityData.class)
public abstract class MixinSyncedDataStore {
    /**
     * This is the holder whose data this store keeps; only holders that implement SyncedDataCopy
     * receive mirrored writes.
     */
    @Shadow @Final private SyncedDataHolder entity;

    @WrapOperation(
        method = {
            "set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;Z)V",
            "assignValue"
        },
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/syncher/SynchedEntityData$DataItem;setValue(Ljava/lang/Object;)V"
        )
    )
    private void polydium$storeValue(SynchedEntityData.DataItem<?> dataItem, Object value, Operation<Void> original) {
        // The original store runs first, so the holder's copy gets the value only after the data
        // item already holds it.
        original.call(dataItem, value);
        // Other holders are skipped, so for them the write is unchanged.
        if (this.entity instanceof SyncedDataCopy copy)
            copy.polydium$storeSyncedValue(dataItem.getAccessor(), value);
    }
}
