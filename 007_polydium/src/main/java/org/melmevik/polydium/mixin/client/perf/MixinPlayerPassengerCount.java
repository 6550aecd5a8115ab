/*
 * Replaces Entity.countPlayerPassengers with an indexed loop over the passenger list. It counts
 * Player passengers and adds each passenger's own count recursively.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Counts player passengers through the whole passenger tree with a plain indexed loop.
 */
@Mixin(Entity.class)
public abstract class MixinPlayerPassengerCount {

    @Shadow
    private ImmutableList<Entity> passengers;

    @Overwrite
    public int countPlayerPassengers() {
        ImmutableList<Entity> passengers = this.passengers;
        int count = 0;
        for (int i = 0, n = passengers.size(); i < n; i++) {
            Entity passenger = passengers.get(i);
            if (passenger instanceof Player) {
                count++;
            }
            // Added for every passenger, player or not, so players riding a non-player mount are
            // still counted; a player carrying two players contributes 1 plus 2.
            count += passenger.countPlayerPassengers();
        }
        return count;
    }
}
