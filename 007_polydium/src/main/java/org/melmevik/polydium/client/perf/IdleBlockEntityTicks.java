/*
 * Lets the caller skip client-side ticks of spawners and chests that have nothing to animate.
 * isIdle first checks the toggle and that the level is client-side. It then picks a check by the
 * block entity's exact class: spawners need a still spin and no nearby player, and chests need a
 * lid at rest.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.compat.Mods;
import org.melmevik.polydium.mixin.client.perf.BaseSpawnerSpinAccessor;
import org.melmevik.polydium.mixin.client.perf.ChestLidControllerAccessor;
import org.melmevik.polydium.mixin.client.perf.ChestLidHolderAccessor;
import org.melmevik.polydium.mixin.client.perf.EnderChestLidHolderAccessor;

/**
 * Decides when a client-side spawner or chest block entity is idle, so its
 * tick can be skipped.
 */
public final class IdleBlockEntityTicks {
    /** Chests are only handled when neither Lithium nor OBE is loaded. */
    private static final boolean CHESTS = !Mods.loaded("lithium") && !Mods.loaded("obe");

    private IdleBlockEntityTicks() {
    }

    /**
     * Classes are matched exactly, so subclasses of these block entities are never treated as
     * idle. A null or server level gives false.
     */
    public static boolean isIdle(BlockEntity blockEntity) {
        if (!PolydiumToggles.idleBlockEntityTicks) return false;

        Level level = blockEntity.getLevel();
        if (level == null || !level.isClientSide()) return false;

        Class<?> cls = blockEntity.getClass();

        if (cls == SpawnerBlockEntity.class) {
            return isStillAndAlone(level, blockEntity, ((SpawnerBlockEntity) blockEntity).getSpawner());
        }

        // Spawners are handled before this gate, so they are still checked when chests are left
        // alone.
        if (!CHESTS) return false;

        if (cls == ChestBlockEntity.class || cls == TrappedChestBlockEntity.class) {
            return isResting((ChestLidControllerAccessor) ((ChestLidHolderAccessor) blockEntity).polydium$chestLidController());
        }

        if (cls == EnderChestBlockEntity.class) {
            return isResting((ChestLidControllerAccessor) ((EnderChestLidHolderAccessor) blockEntity).polydium$chestLidController());
        }

        return false;
    }

    private static boolean isResting(ChestLidControllerAccessor chestLid) {
        float openness = chestLid.polydium$openness();
        // The lid is moving while it has not reached its target. For example, when it should be
        // open, openness 0.5 is moving and 1 is not.
        boolean moving = chestLid.polydium$shouldBeOpen() ? openness < 1f : openness > 0f;

        return !moving
            && Float.floatToRawIntBits(chestLid.polydium$oOpenness()) == Float.floatToRawIntBits(openness);
    }

    private static boolean isStillAndAlone(Level level, BlockEntity spawner, BaseSpawner logic) {
        BaseSpawnerSpinAccessor spin = (BaseSpawnerSpinAccessor) logic;

        // The spin must be exactly unchanged and no player nearby. Otherwise the spawner still
        // animates and keeps its tick.
        return Double.doubleToRawLongBits(spin.polydium$oSpin()) == Double.doubleToRawLongBits(spin.polydium$spin())
            && !spin.polydium$isNearPlayer(level, spawner.getBlockPos());
    }
}
