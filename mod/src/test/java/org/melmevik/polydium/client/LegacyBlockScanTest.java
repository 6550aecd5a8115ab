/*
 * Tests BlockStamps and ParticleCollisions against a small in-memory world. TestWorld keeps
 * TestChunks in a map keyed by packed chunk x and z. Its set() writes a state into a lazily
 * created 4096-slot TestSection and gives the chunk a fresh stamp. Each TestSection state read
 * adds one to reads, so a test can tell a fresh scan from a memo answer by comparing counts.
 * borderMinX and lookup are fields the second test changes to steer ParticleCollisions onto its
 * border path.
 */
package org.melmevik.polydium.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.unmapped.C_14917579;
import net.minecraft.unmapped.C_15815210;
import net.minecraft.unmapped.C_28680650;
import net.minecraft.unmapped.C_32594356;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_53524147;
import net.minecraft.unmapped.C_56057114;
import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_81592558;
import net.minecraft.unmapped.C_82690114;
import net.minecraft.unmapped.C_89914243;

import org.junit.jupiter.api.Test;

/** BlockStamps over chunk ranges, and ParticleCollisions' scan, memo and border path, on a small stand-in world. */
class LegacyBlockScanTest {
    @Test
    void stampsAreIncreasingAndTakeTheNewestChunkAroundABox() {
        TestWorld world = new TestWorld();
        // Values from next() are positive and each one is larger than the one before.
        long first = BlockStamps.next();
        assertTrue(first > 0 && BlockStamps.next() > first);

        world.chunk(-1, 0).stamp = 3;
        world.chunk(0, 0).stamp = 5;
        world.chunk(1, 0).stamp = 9;
        // x 0.2..0.8 grown by one block reaches x -0.8, which is chunk -1, not chunk 0.
        assertEquals(5, BlockStamps.stamp(world, new C_82690114(0.2, 64, 3, 0.8, 65, 4)));
        // Raising chunk -1 to 8 makes it the newest chunk in range, so stamp() follows it; chunk 1
        // (9) stays out, since x 0.8 grown by one block reaches only 1.8.
        world.chunk(-1, 0).stamp = 8;
        assertEquals(8, BlockStamps.stamp(world, new C_82690114(0.2, 64, 3, 0.8, 65, 4)));
        // x 15.5 grown reaches 16.5, chunk 1.
        assertEquals(9, BlockStamps.stamp(world, new C_82690114(15, 64, 3, 15.5, 65, 4)));
        assertEquals(0, BlockStamps.stamp(world, 1, 0, 0, 0));
    }

    @Test
    void collectsBoxesRemembersEmptyRegionsAndTakesTheBorderPath() {
        TestWorld world = new TestWorld();
        C_42232651 particle = new C_42232651(world);
        ParticleCollisions.Memo memo = new ParticleCollisions.Memo();
        // The swept box lies inside block 4,70,4, which is in chunk 0,0.
        C_82690114 swept = new C_82690114(4.2, 70.2, 4.2, 4.4, 70.6, 4.4);

        // Only air in range: no boxes, and the region is remembered until a stamp or the epoch moves.
        world.set(10, 75, 10, new Solid());
        // The block set above also creates section 4 (y 64..79) of chunk 0,0, so the scan reads
        // real slots; 10,75,10 lies outside the scanned range, so no boxes.
        assertNull(ParticleCollisions.collect(world, particle, swept, memo));
        // reads now holds the number of state lookups one full scan of this range takes.
        int scanned = world.reads;
        assertTrue(scanned > 0);
        assertNull(ParticleCollisions.collect(world, particle, swept, memo));
        // Nothing changed, so the memo answers and no state is read.
        assertEquals(scanned, world.reads);
        world.chunk(0, 0).stamp = BlockStamps.next();
        assertNull(ParticleCollisions.collect(world, particle, swept, memo));
        // A new stamp on chunk 0,0 invalidates the memo, and the same scan repeats: 2 × scanned.
        assertEquals(2 * scanned, world.reads);
        BlockStamps.epoch++;
        assertNull(ParticleCollisions.collect(world, particle, swept, memo));
        // Moving the epoch invalidates every memo entry likewise: 3 × scanned.
        assertEquals(3 * scanned, world.reads);

        // A plain block one row under the swept area is skipped; a fence there gives its box.
        world.set(4, 69, 4, new Solid());
        assertNull(ParticleCollisions.collect(world, particle, swept, memo));
        world.set(4, 69, 4, new Fence());
        assertEquals(List.of(Solid.BOX), ParticleCollisions.collect(world, particle, swept, memo));
        world.set(4, 70, 4, new Solid());
        world.set(4, 69, 4, C_53524147.f_11276734);
        // The box now comes from 4,70,4 itself, with the slot below reset to the state TestSection
        // returns for empty slots.
        assertEquals(List.of(Solid.BOX), ParticleCollisions.collect(world, particle, swept, memo));

        // Next to the border the world's own block lookup answers, not the chunk sections.
        world.set(4, 70, 4, C_53524147.f_11276734);
        // A border minimum of 5.0 lies within a block of the swept x range 4.2..4.4, which sends
        // the collect down its border path.
        world.borderMinX = 5.0;
        world.lookup = new Solid();
        // 4,70,4 was just reset, so this box can only come from m_77852500, which answers with
        // lookup.
        assertEquals(Solid.BOX, ParticleCollisions.collect(world, particle, swept, memo).get(0));
    }

    /**
     * Solid and Fence add the same BOX, so results differ only in which class the scan accepts one
     * row under the swept area.
     */
    static class Solid extends C_81592558 {
        static final C_82690114 BOX = new C_82690114(0, 0, 0, 1, 1, 1);

        @Override
        public void m_64404227(C_64041439 world, C_32594356 pos, C_15815210 state, C_82690114 mask, List<C_82690114> boxes, C_42232651 entity) {
            boxes.add(BOX);
        }
    }

    static class Fence extends C_89914243 {
        @Override
        public void m_64404227(C_64041439 world, C_32594356 pos, C_15815210 state, C_82690114 mask, List<C_82690114> boxes, C_42232651 entity) {
            boxes.add(Solid.BOX);
        }
    }

    static class TestChunk extends C_14917579 implements BlockStamps.Stamped {
        final C_56057114[] sections = new C_56057114[16];
        long stamp;

        @Override
        public long polydium$stamp() {
            return stamp;
        }

        @Override
        public C_56057114[] m_38475086() {
            return sections;
        }
    }

    static class TestWorld extends C_64041439 {
        final Map<Long, TestChunk> chunks = new HashMap<>();
        int reads;
        double borderMinX = -1000;
        C_81592558 lookup = C_53524147.f_11276734;

        TestChunk chunk(int x, int z) {
            // x goes in the high 32 bits; masking z keeps a negative z from sign-extending over
            // it, e.g. chunk(-1, 0) keys 0xFFFFFFFF00000000.
            return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new TestChunk());
        }

        void set(int x, int y, int z, C_81592558 block) {
            // x >> 4 floors, so block -1 maps to chunk -1, and y >> 4 picks one of the 16
            // sections.
            C_56057114[] sections = chunk(x >> 4, z >> 4).sections;
            if (sections[y >> 4] == null) sections[y >> 4] = new TestSection();
            ((TestSection) sections[y >> 4]).states[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)] = block.m_52891069();
            // As the chunk mixin does on a block change.
            chunk(x >> 4, z >> 4).stamp = BlockStamps.next();
        }

        class TestSection extends C_56057114 {
            final C_15815210[] states = new C_15815210[4096];

            @Override
            public boolean m_34742482() {
                return false;
            }

            @Override
            public C_15815210 m_37951978(int x, int y, int z) {
                // Each call is one state read, the count the memo tests compare.
                reads++;
                C_15815210 state = states[(y << 8) | (z << 4) | x];
                // Empty slots answer with C_53524147.f_11276734's state, which also serves as the
                // reset value.
                return state != null ? state : C_53524147.f_11276734.m_52891069();
            }
        }

        @Override
        public C_14917579 m_27928573(int chunkX, int chunkZ) {
            return chunk(chunkX, chunkZ);
        }

        @Override
        public C_28680650 m_03846112() {
            return new C_28680650() {
                @Override
                public double m_73344432() {
                    // Only this bound changes, to 5.0 in the border test; the other three stay at
                    // ±1000.
                    return borderMinX;
                }

                @Override
                public double m_74577425() {
                    return 1000;
                }

                @Override
                public double m_74339605() {
                    return -1000;
                }

                @Override
                public double m_97514039() {
                    return 1000;
                }
            };
        }

        @Override
        public boolean m_36949161(C_28680650 border, C_42232651 entity) {
            return true;
        }

        @Override
        public boolean m_09893682(C_32594356 pos) {
            return true;
        }

        @Override
        public C_15815210 m_77852500(C_32594356 pos) {
            // This defaults to the empty-slot state; the border test swaps in Solid to make this
            // path visible.
            return lookup.m_52891069();
        }
    }
}
