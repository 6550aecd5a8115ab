package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.melmevik.polydium.compat.Mods;
import org.slf4j.LoggerFactory;

/**
 * Caches the light a block entity renders with, keyed by the generation of its chunk section and
 * its block state. Invalidating a range of sections gives them a new generation; {@link #clear()}
 * raises the floor so every generation issued before it is stale. The cache stands down when a
 * dynamic lights mod is loaded, and is only used for block entities of the client level on the
 * render thread.
 */
public final class BlockEntityLight {
    private BlockEntityLight() {}

    public interface Access {
        int polydium$cachedLight(int generation, BlockState state);

        void polydium$cacheLight(int generation, BlockState state, int light);
    }

    private static final Long2IntOpenHashMap GENERATIONS = new Long2IntOpenHashMap();

    /** Escape hatch: above this many tracked sections the table is wiped and rebuilt on demand. */
    private static final int LIMIT = Integer.getInteger("polydium.blockEntityLightSections", 1 << 19);

    private static int counter;

    /** The counter at the last wipe; generations issued before it are stale. */
    private static int floor;

    /** 1 when a dynamic lights mod is loaded, -1 when the cache may be used, 0 while undecided. */
    private static int standDown;

    public static synchronized int generation(final int x, final int y, final int z) {
        return Math.max(GENERATIONS.get(key(x >> 4, y >> 4, z >> 4)), floor);
    }

    /** Invalidates the section and its 26 neighbours. */
    public static void invalidateAround(final int sx, final int sy, final int sz) {
        invalidate(sx - 1, sy - 1, sz - 1, sx + 1, sy + 1, sz + 1);
    }

    public static synchronized void invalidate(final int minX, final int minY, final int minZ,
                                               final int maxX, final int maxY, final int maxZ) {
        if (GENERATIONS.size() > LIMIT) {
            clear();
        }
        final int generation = ++counter;
        for (int sx = minX; sx <= maxX; sx++) {
            for (int sy = minY; sy <= maxY; sy++) {
                for (int sz = minZ; sz <= maxZ; sz++) {
                    GENERATIONS.put(key(sx, sy, sz), generation);
                }
            }
        }
    }

    /** Drops the column's sections, section Y -128 to 127. */
    public static synchronized void forgetChunk(final int sx, final int sz) {
        for (int sy = -128; sy < 128; sy++) {
            GENERATIONS.remove(key(sx, sy, sz));
        }
    }

    /** Forgets every section and makes all earlier generations stale. */
    public static synchronized void clear() {
        GENERATIONS.clear();
        GENERATIONS.trim();
        floor = ++counter;
    }

    private static long key(final int sx, final int sy, final int sz) {
        return (long) (sx & 0x3fffff) << 42 | (long) (sy & 0xff) << 34 | (long) (sz & 0x3fffff) << 12;
    }

    /** The generation of the block entity's section, or -1 when the cache cannot be used for it. */
    public static int generation(final BlockEntity blockEntity) {
        if (!usable(blockEntity)) return -1;
        final BlockPos pos = blockEntity.getBlockPos();
        return generation(pos.getX(), pos.getY(), pos.getZ());
    }

    public static int cached(final BlockEntity blockEntity) {
        return cached(blockEntity, generation(blockEntity));
    }

    public static int cached(final BlockEntity blockEntity, final int generation) {
        return generation == -1 ? -1 : ((Access) blockEntity).polydium$cachedLight(generation, blockEntity.getBlockState());
    }

    public static void store(final BlockEntity blockEntity, final int generation, final int light) {
        if (generation != -1) {
            ((Access) blockEntity).polydium$cacheLight(generation, blockEntity.getBlockState(), light);
        }
    }

    private static boolean usable(final BlockEntity blockEntity) {
        if (standDown == 0) {
            standDown = Mods.DYNAMIC_LIGHTS ? 1 : -1;
            if (standDown > 0) {
                LoggerFactory.getLogger("polydium/perf").debug("Block entity light cache stands down: a dynamic lights mod is loaded");
            }
        }
        return standDown < 0
                && blockEntity instanceof Access
                && blockEntity.getLevel() == Minecraft.getInstance().level
                && RenderSystem.isOnRenderThread();
    }
}
