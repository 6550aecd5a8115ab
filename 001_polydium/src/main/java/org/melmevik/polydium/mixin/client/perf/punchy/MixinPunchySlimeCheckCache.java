/*
 * Caches isStandingOnSlime in the targeted class for one player object and one value of
 * player.field_6012, so repeated checks with that same pair reuse the earlier answer.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "punchy/client/state/MovementStateMachine", remap = false)
public class MixinPunchySlimeCheckCache {
    @Unique
    private static class_746 polydium$slimePlayer;
    /**
     * Even with this starting value, the first call recomputes because polydium$slimePlayer starts
     * null.
     */
    @Unique
    private static int polydium$slimeTick = Integer.MIN_VALUE;
    @Unique
    private static boolean polydium$slimeBelow;

    @WrapMethod(method = "isStandingOnSlime", remap = false, require = 0)
    private static boolean polydium$cachedSlimeCheck(class_746 player, Operation<Boolean> original) {
        // Only one entry is kept, so alternating between two player objects, or any change in
        // field_6012, runs the original each time.
        if (player != polydium$slimePlayer || player.field_6012 != polydium$slimeTick) {
            polydium$slimeBelow = original.call(player);
            polydium$slimePlayer = player;
            polydium$slimeTick = player.field_6012;
        }
        return polydium$slimeBelow;
    }
}
