/*
 * Wraps the entity chunk-ticket calls in Flashback's replay server and packet handler. A ticket is
 * forwarded to the chunk cache only when at least one player in the level is close enough to its
 * chunk. Tickets far from every player are dropped.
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

@Pseudo
@Mixin(targets = {"com.moulberry.flashback.playback.ReplayServer", "com.moulberry.flashback.playback.ReplayGamePacketHandler"}, remap = false)
public abstract class MixinReplayEntityTickets {

    // This is a distance in chunks, measured as chessboard distance. With a player in chunk (0,0),
    // a ticket at (64,-10) has distance 64 and is added. A ticket at (65,0) is dropped.
    @Unique
    private static final int polydium$MAX_PLAYER_DISTANCE = 64;

    @WrapOperation(method = {"runUpdates", "flushPendingEntities"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerChunkCache;addTicketWithRadius(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;I)V"), remap = false, require = 0)
    private void polydium$skipFarEntityTicket(ServerChunkCache instance, TicketType type, ChunkPos pos, int radius, Operation<Void> original) {
        // If the level has no players, the loop body never runs and no ticket is added.
        for (Player player : instance.getLevel().players()) {
            if (player.chunkPosition().getChessboardDistance(pos) <= polydium$MAX_PLAYER_DISTANCE) {
                original.call(instance, type, pos, radius);
                // Breaking after the first match adds the ticket once, even when several players
                // are in range.
                break;
            }
        }
    }
}
