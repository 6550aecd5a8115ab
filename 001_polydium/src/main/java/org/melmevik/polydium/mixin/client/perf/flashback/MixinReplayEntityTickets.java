/*
 * Wraps each chunk-ticket add in Flashback's replay runUpdates and flushPendingEntities, and
 * forwards it only if some player of the chunk manager's world is near the ticket's chunk. The
 * check walks the list from method_16434().method_18456() and compares each player's method_24022
 * result against polydium$MAX_PLAYER_DISTANCE. Skipped tickets are never added, and kept ones pass
 * every argument through unchanged.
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

/**
 * Optional optimisation for Flashback (pseudo-mixin, require = 0): during replay playback a
 * chunk ticket is added for every tracked entity. Tickets for chunks farther than
 * polydium$MAX_PLAYER_DISTANCE chunks (chessboard distance) from every player are skipped.
 */
@Pseudo
@Mixin(targets = {"com/moulberry/flashback/playback/ReplayServer",
        "com/moulberry/flashback/playback/ReplayGamePacketHandler"}, remap = false)
public abstract class MixinReplayEntityTickets {

    // The bound is inclusive: a distance of 64 keeps the ticket and 65 drops it.
    @Unique
    private static final int polydium$MAX_PLAYER_DISTANCE = 64;

    // Both target classes are wrapped under the same method names, and require = 0 means a class
    // or call that is absent does not fail.
    @WrapOperation(method = {"runUpdates", "flushPendingEntities"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_3215;method_17297(Lnet/minecraft/class_3230;Lnet/minecraft/class_1923;ILjava/lang/Object;)V",
                    remap = true),
            remap = false, require = 0)
    private void polydium$skipFarEntityTicket(class_3215 chunkManager,
                                              class_3230<?> ticketType,
                                              class_1923 chunkPos,
                                              int distance,
                                              Object value,
                                              Operation<Void> original) {
        if (polydium$nearPlayer(chunkManager, chunkPos)) {
            original.call(chunkManager, ticketType, chunkPos, distance, value);
        }
    }

    /** Whether any player in the chunk manager's world is within range of the given chunk. */
    @Unique
    private static boolean polydium$nearPlayer(class_3215 chunkManager, class_1923 chunkPos) {
        // With no players in the list the loop never runs, so every ticket is skipped.
        for (class_1657 player : chunkManager.method_16434().method_18456()) {
            if (player.method_31476().method_24022(chunkPos) <= polydium$MAX_PLAYER_DISTANCE) {
                return true;
            }
        }
        return false;
    }
}
