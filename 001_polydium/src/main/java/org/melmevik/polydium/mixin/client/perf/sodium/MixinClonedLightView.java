/*
 * Redirects the method_15544 call on class_3562 inside Sodium's ClonedChunkSection.copyLightArray.
 * The static LightNibbleView.viewer field holds the calling thread only for the span of that call.
 * MixinLightNibbleView checks that field before handing out a shared buffer.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.minecraft.class_2804;
import net.minecraft.class_3562;
import net.minecraft.class_4076;

import org.melmevik.polydium.client.perf.LightNibbleView;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Marks the current thread as the light viewer around the light array lookup in
 * {@code ClonedChunkSection.copyLightArray}, so the lookup may hand back a shared view instead of a
 * copy. See {@link LightNibbleView}.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection", remap = false)
public abstract class MixinClonedLightView {
    /**
     * require = 0 lets the mixin load even if copyLightArray has no such call; in that case the
     * viewer is never set here.
     */
    @Redirect(
            method = "copyLightArray",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_3562;method_15544(Lnet/minecraft/class_4076;)Lnet/minecraft/class_2804;",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private static class_2804 polydium$viewLight(class_3562 listener, class_4076 pos) {
        LightNibbleView.viewer = Thread.currentThread();
        try {
            return listener.method_15544(pos);
        } finally {
            // Cleared in finally so an exception from the lookup cannot leave this thread marked
            // and turn later, unrelated lookups into shared views.
            LightNibbleView.viewer = null;
        }
    }
}
