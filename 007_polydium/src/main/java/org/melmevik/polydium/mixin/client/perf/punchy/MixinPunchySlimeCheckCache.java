/*
 * Caches the isStandingOnSlime answer for one tick, reusing it while the same player object
 * reports the same tickCount.
 */
package org.melmevik.polydium.mixin.client.perf.punchy;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "punchy.client.state.MovementStateMachine", remap = false)
public class MixinPunchySlimeCheckCache {

    @Unique private static LocalPlayer polydium$slimePlayer;
    @Unique private static int polydium$slimeTick = Integer.MIN_VALUE;
    @Unique private static boolean polydium$slimeBelow;

    @WrapMethod(method = "isStandingOnSlime", remap = false, require = 0)
    private static boolean polydium$cachedSlimeCheck(LocalPlayer player, Operation<Boolean> original) {
        // polydium$slimePlayer starts null, so the first call with a player always computes;
        // repeated calls within tick 40 reuse the value, and tick 41 triggers a new check.
        if (player != polydium$slimePlayer || player.tickCount != polydium$slimeTick) {
            polydium$slimeBelow = original.call(player);
            polydium$slimePlayer = player;
            polydium$slimeTick = player.tickCount;
        }
        return polydium$slimeBelow;
    }
}
