/*
 * Two injections on Starlight's SWMRNibbleArray cooperate through the per-instance polydium$shared
 * flag, read and written only under the array's own monitor. toVanillaNibble, when called on the
 * thread recorded in LightNibbleView.viewer with stateVisible at 2, returns a class_2804 built on
 * storageVisible and raises the flag. A later dirty updateVisible sees the flag, clears it and
 * swaps in a clone of the visible buffer before the method's own work. The class_2804 already
 * handed out keeps the old array.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import net.minecraft.class_2804;

import org.melmevik.polydium.client.perf.LightNibbleView;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scalable Lux {@code SWMRNibbleArray}: hands the viewer thread a view of the published buffer
 * instead of a fresh copy. While such a view is out, the buffer is copied before it is next
 * updated. See {@link LightNibbleView}.
 */
@Pseudo
@Mixin(targets = "ca.spottedleaf.starlight.common.light.SWMRNibbleArray", remap = false)
public abstract class MixinLightNibbleView {
    /**
     * Shadows of the visible state, the published buffer and the working buffer; polydium$unshare
     * may replace both buffer references.
     */
    @Shadow
    protected volatile int stateVisible;

    @Shadow
    protected volatile byte[] storageVisible;

    @Shadow
    protected byte[] storageUpdating;

    @Shadow
    public abstract boolean isDirty();

    /** True while a handed-out view aliases the published buffer. */
    @Unique
    private boolean polydium$shared;

    @Inject(method = "toVanillaNibble", at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$view(CallbackInfoReturnable<class_2804> cir) {
        // Only the thread that MixinClonedLightView marks as viewer gets a shared view; every
        // other caller falls through to the original method.
        if (LightNibbleView.viewer != Thread.currentThread()) {
            return;
        }
        synchronized (this) {
            // A view is handed out only when stateVisible is 2; any other value falls through to
            // the original.
            if (stateVisible != 2) {
                return;
            }
            polydium$shared = true;
            // storageVisible goes straight to the class_2804 constructor with no clone here, which
            // is why the flag is raised first.
            cir.setReturnValue(new class_2804(storageVisible));
        }
    }

    /**
     * Breaks the aliasing before the published buffer is written, so a view handed to the viewer
     * thread keeps its contents. Runs under the same lock a view is handed out under.
     */
    @Inject(method = "updateVisible", at = @At("HEAD"), require = 0)
    private void polydium$unshare(CallbackInfoReturnable<Boolean> cir) {
        // A clean array returns without taking the lock and leaves the flag set, so the view stays
        // shared until a dirty update arrives.
        if (!isDirty()) {
            return;
        }
        synchronized (this) {
            if (!polydium$shared) {
                return;
            }
            // Clearing the flag first means later updates skip cloning until another view is
            // issued; this also holds on the null path below.
            polydium$shared = false;
            byte[] visible = storageVisible;
            if (visible == null) {
                return;
            }
            byte[] copy = visible.clone();
            // When both fields point at one array, both are moved to the copy so they stay one
            // array, while the handed-out view keeps the old one.
            if (storageUpdating == visible) {
                storageUpdating = copy;
            }
            storageVisible = copy;
        }
    }
}
