/*
 * Mixin that reads a BaseSpawner's spin and oSpin fields and invokes its private isNearPlayer
 * check.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads a spawner's spin state and its player-range check. */
@Mixin(BaseSpawner.class)
public interface BaseSpawnerSpinAccessor {

    @Accessor("spin") double polydium$spin();

    @Accessor("oSpin") double polydium$oSpin();

    /**
     * The invoker calls isNearPlayer on the spawner this interface is cast from, passing the given
     * level and position.
     */
    @Invoker("isNearPlayer") boolean polydium$isNearPlayer(Level level, BlockPos position);
}
