/*
 * Replaces the method_56822 copy of a class_4587.class_4665 inside class_11788.method_73490 with a
 * call to SubmitPosePool.copy.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_11788;
import net.minecraft.class_4587;

import org.melmevik.polydium.client.perf.SubmitPosePool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the pose copies made on submit through {@link SubmitPosePool}, so the copies come from a pool that is
 * recycled every frame instead of being freshly allocated.
 */
@Mixin(class_11788.class)
public class MixinSubmitPosePool {

    @Redirect(method = "method_73490", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587$class_4665;method_56822()Lnet/minecraft/class_4587$class_4665;"))
    private class_4587.class_4665 polydium$pooledPose(class_4587.class_4665 pose) {
        // A @Redirect replaces the call outright, so method_56822 no longer runs here. The copy
        // belongs to the pool and stays valid only until the pool is next recycled.
        return SubmitPosePool.copy(pose);
    }

}
