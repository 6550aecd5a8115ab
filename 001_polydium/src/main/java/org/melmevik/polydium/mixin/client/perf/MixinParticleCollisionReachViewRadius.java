/*
 * Watches the range test in the client chunk cache's method_20180. Whenever the test reports a
 * chunk out of range, that chunk is passed to ParticleAirCollision.detach. The test's own result
 * is returned unchanged, so the vanilla handling proceeds as before.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_2818;
import net.minecraft.class_631;

import org.melmevik.polydium.client.perf.ParticleAirCollision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Detaches chunks that fall out of the chunk map's range
@Mixin(class_631.class)
public abstract class MixinParticleCollisionReachViewRadius {
    @ModifyExpressionValue(
        method = "method_20180",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_631$class_3681;method_16034(II)Z")
    )
    private boolean polydium$detachDropped(boolean inRange, @Local class_2818 chunk) {
        // Only a false result detaches. The chunk is the local in scope at the range test.
        if (!inRange) ParticleAirCollision.detach(chunk);
        return inRange;
    }
}
