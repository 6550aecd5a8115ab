/*
 * Hands out stamps from a static counter that only increases, and reports the largest stamp over a
 * rectangle of chunks, read through the Stamped interface that chunks are cast to. A caller can
 * keep the value from stamp and compare it later to tell whether any chunk in the range got a
 * newer stamp.
 */
package org.melmevik.polydium.client;

import net.minecraft.unmapped.C_45510667;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_82690114;

/**
 * Per-chunk stamps taken from a counter that only ever increases.
 */
public final class BlockStamps {
    private static long counter;
    public static long epoch;

    private BlockStamps() {
    }

    /** A chunk that carries a stamp. */
    public interface Stamped {
        long polydium$stamp();
    }

    public static long next() {
        // Pre-increment, so the first stamp is 1 and the 0 that stamp starts from stays below
        // every real stamp.
        return ++counter;
    }

    /** The newest stamp of the chunks covering the box grown by one block on each side. */
    public static long stamp(C_64041439 world, C_82690114 box) {
        // Each grown edge goes through C_45510667.m_80489169 and an arithmetic shift by 4, which
        // divides by 16 rounding toward negative infinity, so block -1 maps to chunk -1, not 0.
        return stamp(world,
            C_45510667.m_80489169(box.f_87518512 - 1) >> 4, C_45510667.m_80489169(box.f_85940458 - 1) >> 4,
            C_45510667.m_80489169(box.f_89130367 + 1) >> 4, C_45510667.m_80489169(box.f_24562106 + 1) >> 4);
    }

    /**
     * Returns 0 when the range is empty (a minimum above its maximum); every chunk
     * world.m_27928573 returns must implement Stamped, or the cast throws ClassCastException.
     */
    public static long stamp(C_64041439 world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        long max = 0;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                max = Math.max(max, ((Stamped) world.m_27928573(cx, cz)).polydium$stamp());
            }
        }
        return max;
    }
}
