/*
 * Changes Starlight's SWMRNibbleArray so the thread registered as LightNibbleView.viewer gets a
 * DataLayer that wraps the live visible byte array instead of the result of toVanillaNibble, and
 * the array is marked shared. Before the next updateVisible on a dirty array, a shared visible
 * array is replaced with a clone, so the DataLayer already handed out keeps its snapshot. Both
 * paths hold this array's monitor, so a share and its unshare cannot interleave.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import net.minecraft.world.level.chunk.DataLayer;

import org.melmevik.polydium.client.perf.LightNibbleView;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

 @Pseudo
 @Mixin(targets = "ca.spottedleaf.starlight.common.light.SWMRNibbleArray", remap = false)
 public abstract class MixinLightNibbleView {

    @Shadow protected volatile int stateVisible;

    @Shadow protected volatile byte[] storageVisible;

    @Shadow protected byte[] storageUpdating;

    @Shadow public abstract boolean isDirty();

    /**
     * True from the moment a DataLayer wraps storageVisible until updateVisible swaps in a copy;
     * it is read and written only under this array's monitor.
     */
    @Unique
    private boolean polydium$shared;

    @Inject(method = "toVanillaNibble", at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$view(CallbackInfoReturnable<DataLayer> cir) {
      // Every other thread gets the unmodified toVanillaNibble result.
      if (LightNibbleView.viewer != Thread.currentThread()) {
        return;
      }

      synchronized (this) {
        // Only state 2 is wrapped; for any other state the original method runs.
        if (this.stateVisible != 2) {
          return;
        }
        // Wrap the visible storage without copying; it is copied before the next visible update.
        this.polydium$shared = true;
        cir.setReturnValue(new DataLayer(this.storageVisible));
      }
    }

    @Inject(method = "updateVisible", at = @At("HEAD"), require = 0)
    private void polydium$unshare(CallbackInfoReturnable<Boolean> cir) {
      // A clean array skips the copy and stays shared, because no visible update is pending.
      if (!this.isDirty()) {
        return;
      }

      synchronized (this) {
        if (!this.polydium$shared) {
          return;
        }
        // The flag is cleared first, so a null storage below still ends the shared state.
        this.polydium$shared = false;
        byte[] visible = this.storageVisible;
        if (visible == null) {
          return;
        }

        byte[] copy = visible.clone();
        // When both fields hold the same array, the updating field is moved to the copy as well,
        // so later writes never reach the wrapped buffer.
        if (this.storageUpdating == visible) {
          this.storageUpdating = copy;
        }
        this.storageVisible = copy;
      }
    }
 }
