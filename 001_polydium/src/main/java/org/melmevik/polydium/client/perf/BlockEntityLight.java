/*
 * Tracks a light generation per chunk section and lets block entities cache a light value tagged
 * with that generation. invalidate stamps a box of sections with a fresh counter value, and clear
 * or the size limit resets the map while raising a floor. The per-entity methods turn a block
 * position into its section's generation and hand it, with the current block state, to the Access
 * implementation. They only do so for the client level on the render thread; otherwise they return
 * -1 and store nothing.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Caches block entity light per block entity, keyed by a per-section light generation that is
 * advanced whenever light around the section may have changed.
 */
public final class BlockEntityLight {
    /**
     * Section count past which the generation map is cleared on the next invalidation.
     */
    private static final int LIMIT = Integer.getInteger("polydium.blockEntityLightSections", 1 << 19);
    /**
     * Missing keys read as fastutil's default return value of 0, which floor then lifts.
     */
    private static final Long2IntOpenHashMap GENERATIONS = new Long2IntOpenHashMap();
    /**
     * Last generation handed out; every invalidate and clear increments it, so each call produces
     * a value not used before.
     */
    private static int counter;
    /**
     * Generation given out by the last clear. Sections missing from the map report at least this,
     * so a value cached before a clear never matches afterwards.
     */
    private static int floor;

    private BlockEntityLight() {
    }

    /**
     * The light generation of the section containing the block; never below the generation of
     * the last full clear.
     */
    public static synchronized int generation(int blockX, int blockY, int blockZ) {
        // >> 4 rounds toward negative infinity: block x 17 lies in section 1, and x -1 lies in
        // section -1, not 0.
        return Math.max(GENERATIONS.get(key(blockX >> 4, blockY >> 4, blockZ >> 4)), floor);
    }

    public static void invalidateAround(int sectionX, int sectionY, int sectionZ) {
        // Stamps the section and its 26 neighbours, the 3×3×3 cube around it.
        invalidate(sectionX - 1, sectionY - 1, sectionZ - 1, sectionX + 1, sectionY + 1, sectionZ + 1);
    }

    public static synchronized void invalidate(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Clearing above LIMIT bounds memory; because clear also raises floor, the sections it
        // drops read as newer than any cached value.
        if (GENERATIONS.size() > LIMIT) {
            clear();
        }
        // One generation covers the whole box; for example, counter 7 becomes 8 and every stamped
        // section reads 8.
        final var generation = ++counter;
        for (var x = minX; x <= maxX; x++) {
            for (var y = minY; y <= maxY; y++) {
                for (var z = minZ; z <= maxZ; z++) {
                    GENERATIONS.put(key(x, y, z), generation);
                }
            }
        }
    }

    /** Drops a chunk column's sections. */
    public static synchronized void forgetChunk(int chunkX, int chunkZ) {
        // Covers section Y from -128 to 127, every value the key's 8-bit Y field can hold.
        for (var y = -128; y < 128; y++) {
            GENERATIONS.remove(key(chunkX, y, chunkZ));
        }
    }

    public static synchronized void clear() {
        GENERATIONS.clear();
        GENERATIONS.trim();
        floor = ++counter;
    }

    private static long key(int x, int y, int z) {
        // Packs 22 bits of X at bit 42, 8 bits of Y at bit 34 and 22 bits of Z at bit 12, with
        // bits 0–11 left zero. Masking wraps coordinates, so sections 2^22 apart in X or Z, or 256
        // apart in Y, share a key.
        return ((long) (x & 0x3F_FFFF) << 42) | ((long) (y & 0xFF) << 34) | ((long) (z & 0x3F_FFFF) << 12);
    }

    /**
     * The light generation for the block entity's section, or -1 when its light cannot be cached
     * here.
     */
    public static int generation(class_2586 blockEntity) {
        // -1 means not cacheable; cached and store pass it through without touching the block
        // entity.
        if (!usable(blockEntity)) {
            return -1;
        }
        final class_2338 pos = blockEntity.method_11016();
        return generation(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public static int cached(class_2586 blockEntity) {
        return cached(blockEntity, generation(blockEntity));
    }

    public static int cached(class_2586 blockEntity, int generation) {
        // Passes the generation and the current block state to the Access implementation.
        return generation == -1 ? -1 : ((Access) blockEntity).polydium$cachedLight(generation, blockEntity.method_11010());
    }

    public static void store(class_2586 blockEntity, int generation, int value) {
        // Nothing is stored for -1, so block entities outside the client level or off the render
        // thread never get a cache entry.
        if (generation != -1) {
            ((Access) blockEntity).polydium$cacheLight(generation, blockEntity.method_11010(), value);
        }
    }

    private static boolean usable(class_2586 blockEntity) {
        // only block entities of the client level, and only on the render thread
        return blockEntity instanceof Access && blockEntity.method_10997() == class_310.method_1551().field_1687 && RenderSystem.isOnRenderThread();
    }

    /**
     * Implemented by block entities that hold the cached light; usable() returns false for any
     * other block entity.
     */
    public interface Access {
        int polydium$cachedLight(int generation, class_2680 state);

        void polydium$cacheLight(int generation, class_2680 state, int value);
    }
}
