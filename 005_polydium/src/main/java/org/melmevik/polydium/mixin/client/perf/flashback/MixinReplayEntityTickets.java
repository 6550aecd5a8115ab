/*
 * Filters the method_66009 calls made from runUpdates and flushPendingEntities in Flashback's
 * replay classes. A call runs only when some player in the cache's method_16434 world is within
 * polydium$MAX_PLAYER_DISTANCE of its position. Otherwise the call is dropped. @Pseudo with
 * require = 0 lets this mixin match nothing, without failing, when those classes or calls are
 * absent.
 */
package org.melmevik.polydium.mixin.client.perf.flashback;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_3215;
import net.minecraft.class_3230;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {"com/moulberry/flashback/playback/ReplayServer", "com/moulberry/flashback/playback/ReplayGamePacketHandler"}, remap = false)
public abstract class MixinReplayEntityTickets {
    // This is an inclusive bound on method_24022's result: a distance of 64 still passes, while 65
    // skips the call.
    @Unique
    private static final int polydium$MAX_PLAYER_DISTANCE = 64;

    @WrapOperation(
        method = {"runUpdates", "flushPendingEntities"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3215;method_66009(Lnet/minecraft/class_3230;Lnet/minecraft/class_1923;I)V", remap = true),
        remap = false,
        require = 0
    )
    private void polydium$skipFarEntityTicket(class_3215 chunkCache, class_3230 type, class_1923 pos, int radius, Operation<Void> original) {
        // When the world has no players, the check fails and the call is always skipped.
        if (polydium$nearPlayer(chunkCache, pos)) {
            original.call(chunkCache, type, pos, radius);
        }
    }

    @Unique
    private static boolean polydium$nearPlayer(class_3215 chunkCache, class_1923 pos) {
        // The loop stops at the first player close enough, so its cost grows with the player count
        // only for far positions.
        for (class_1657 player : chunkCache.method_16434().method_18456()) {
            if (player.method_31476().method_24022(pos) <= polydium$MAX_PLAYER_DISTANCE) {
                return true;
            }
        }
        return false;
    }
}
