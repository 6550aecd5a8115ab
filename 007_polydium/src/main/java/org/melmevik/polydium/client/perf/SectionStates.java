/*
 * Unpacks the 16×16×16 block states of cloned chunk sections once, so several render contexts can
 * read the same array. shared() attaches a reference-counted Shared to the section through Access
 * and records each hold in a caller-owned held array, and release() drops those holds. A ring of
 * the LIMIT most recent Shared objects keeps them reachable. When an entry leaves the ring it is
 * retired, and its array goes back to POOL after its last hold is dropped, ready for a later
 * unpack.
 */
package org.melmevik.polydium.client.perf;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.caffeinemc.mods.sodium.client.world.PalettedContainerROExtension;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;

public final class SectionStates {

    /**
     * Ring size comes from the polydium.sharedStates property, where 0 turns sharing off and
     * negative values clamp to 0.
     */
    private static final int LIMIT = Math.max(0, Integer.getInteger("polydium.sharedStates", 1024));
    public static final int CACHE_SIZE = Math.max(64, Integer.getInteger("polydium.sectionCache", 2048));
    /**
     * Ring entries carry no reference count of their own; leaving the ring only sets the retired
     * flag.
     */
    private static final AtomicReferenceArray<Shared> KEPT = new AtomicReferenceArray<>(Math.max(1, LIMIT));
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final ConcurrentLinkedQueue<BlockState[]> POOL = new ConcurrentLinkedQueue<>();

    public interface Access {
        Shared polydium$states();
        void polydium$states(Shared states);
    }

    // Reference-counted block state array; a count of -1 means the array went back to the pool.
    public static final class Shared extends AtomicInteger {
        final BlockState[] states;
        private volatile boolean retired;

        Shared(BlockState[] states) {
            super(1);
            this.states = states;
        }

        /**
         * The count is raised only while it is non-negative. If retirement shows up after the
         * raise, release undoes it, so a retired array is never handed out and the pool reclaim
         * still happens.
         */
        boolean acquire() {
            int refs;
            while ((refs = get()) >= 0) {
                if (compareAndSet(refs, refs + 1)) {
                    if (!retired) return true;
                    release();
                    return false;
                }
            }
            return false;
        }

        public void release() {
            if (decrementAndGet() == 0 && retired) reclaim();
        }

        void retire() {
            retired = true;
            // Reclaims at once when no holds remain; otherwise the last release does it.
            reclaim();
        }

        private void reclaim() {
            // The compare-and-set from 0 lets exactly one of retire or the final release offer the
            // array.
            if (compareAndSet(0, -1)) POOL.offer(states);
        }
    }

    private static final class Air {
        /**
         * Returned for sections with no block data; it has no Shared, so nothing is recorded in
         * held.
         */
        static final BlockState[] STATES = new BlockState[16 * 16 * 16];
        static {
            Arrays.fill(STATES, Blocks.AIR.defaultBlockState());
        }
    }

    private SectionStates() {}

    public static BlockState[] shared(ClonedChunkSection section, ChunkRenderContext context,
                                      Shared[] held, int index) {
        PalettedContainerRO<BlockState> data = section.getBlockData();
        if (data == null) return Air.STATES;
        if (LIMIT == 0 || !(section instanceof Access access)) return null;

        Shared shared = access.polydium$states();
        if (shared != null && shared.acquire()) {
            held[index] = shared;
            return shared.states;
        }
        // Only the context's origin section makes a new shared copy, and neighbours without a live
        // one get null.
        if (!section.getPosition().equals(context.getOrigin())) return null;

        BlockState[] states = POOL.poll();
        if (states == null) states = new BlockState[16 * 16 * 16];
        PalettedContainerROExtension.of(data).sodium$unpack(states);

        shared = new Shared(states);
        access.polydium$states(shared);
        // The new Shared starts at count 1 for the caller's hold. floorMod keeps the slot in range
        // after NEXT overflows, e.g. floorMod(Integer.MIN_VALUE, 1024) is 0.
        Shared evicted = KEPT.getAndSet(Math.floorMod(NEXT.getAndIncrement(), KEPT.length()), shared);
        if (evicted != null) evicted.retire();
        held[index] = shared;
        return states;
    }

    public static void release(Shared[] held) {
        for (int i = 0; i < held.length; i++) {
            Shared shared = held[i];
            if (shared != null) {
                // Clearing the slot first means a repeated release call on the same array drops
                // nothing twice.
                held[i] = null;
                shared.release();
            }
        }
    }
}
