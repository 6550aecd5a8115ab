/*
 * After each class_2945$class_2946 value is stored by method_49743 or method_12785, the same value
 * is also passed with that item's method_12797 result to the holder in field_13333. This only
 * happens when the holder implements SyncedDataCopy, so the copy's state follows every store on
 * these paths.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_2945;
import net.minecraft.class_9221;

import org.melmevik.polydium.client.perf.SyncedDataCopy;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mirrors every stored synced value into the holder's copy when it keeps one.
 */
@Mixin(class_2945.class)
public abstract class MixinSyncedDataStore {

	@Shadow
	@Final
	private class_9221 field_13333;

	@WrapOperation(method = {"method_49743(Lnet/minecraft/class_2940;Ljava/lang/Object;Z)V", "method_12785"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2945$class_2946;method_12799(Ljava/lang/Object;)V"))
	private void polydium$storeValue(class_2945.class_2946<?> dataItem, Object value, Operation<Void> original) {
		// The original store runs first, so the copy never holds a value the data item has not yet
		// taken.
		original.call(dataItem, value);
		if (field_13333 instanceof SyncedDataCopy copy) {
			copy.polydium$storeSyncedValue(dataItem.method_12797(), value);
		}
	}
}
