/*
 * Filters the chunk tickets that Flashback's replay classes request for replay entities. Each
 * addTicketWithRadius call made from runUpdates or flushPendingEntities goes through only when
 * some player in the chunk cache's level is within 64 chunks of the ticket position, measured as
 * chessboard distance. @Pseudo and require = 0 let the mixin load when Flashback is not present.
 */
package org.melmevik.polydium.mixin.client.perf.flashback;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Flashback adds a chunk ticket for replay entities in the server chunk manager.
 *
 * This Mixin drops that ticket whenever no player is within polydium$MAX_PLAYER_DISTANCE chunks of it.
 * Near entities keep their ticket.
 */
@Pseudo
@Mixin(targets = {
    "com.moulberry.flashback.playback.ReplayServer",
    "com.moulberry.flashback.playback.ReplayGamePacketHandler",
}, remap = false)
public abstract class MixinReplayEntityTickets {
    // Inclusive limit in chunks. With a player at chunk (0, 0), a ticket at (64, -10) is kept
    // because its distance is 64, and one at (65, 0) is dropped.
    @Unique
    private static final int polydium$MAX_PLAYER_DISTANCE = 64;

    @WrapOperation(
        method = {"runUpdates", "flushPendingEntities"},
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerChunkCache;addTicketWithRadius(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;I)V",
            remap = true),
        remap = false,
        require = 0)
    private void polydium$skipFarEntityTicket(ServerChunkCache chunkCache, TicketType type, ChunkPos pos, int radius,
            Operation<Void> original) {
        // require=0: if these members are missing, the original behavior is kept as it is.

        if (polydium$nearPlayer(chunkCache, pos))
            original.call(chunkCache, type, pos, radius);
        // else: skip the far ticket.
    }

    @Unique
    private static boolean polydium$nearPlayer(ServerChunkCache chunkCache, ChunkPos pos) {
        // Chessboard distance is the larger of the x and z chunk differences. With no players the
        // loop never runs, so every ticket is dropped.
        for (Player player : chunkCache.getLevel().players())
            if (player.chunkPosition().getChessboardDistance(pos) <= polydium$MAX_PLAYER_DISTANCE)
                return true;

        return false;
    }
}
