/*
 * Covers two memos of the client level. PrecipitationCache calls the wrapped original
 * precipitation query at most once per column and height band and forgets everything on clear.
 * ParticleAirCollision.Memo remembers one sweep of one section and matches only while that section
 * keeps the same container at the same palette version. A final check shows that collide returns
 * null for a level whose isDebug is true.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The weather and particle collision memories of the client level. */
class WorldCacheHelpersTest {
    @Test
    void precipitationIsAskedOncePerColumnBand() {
        PrecipitationCache cache = new PrecipitationCache();
        Biome plains = new Biome();
        AtomicInteger asked = new AtomicInteger();
        // The original counts its calls and reads the position from args[1]. It answers SNOW above
        // y 150 and RAIN at or below it.
        Operation<Biome.Precipitation> original = args -> {
            asked.incrementAndGet();
            return ((BlockPos) args[1]).getY() > 150 ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
        };
        assertEquals(Biome.Precipitation.RAIN, cache.precipitation(plains, new BlockPos(3, 70, 5), 63, original));
        // y 70 and y 75 in the same column share one call.
        assertEquals(Biome.Precipitation.RAIN, cache.precipitation(plains, new BlockPos(3, 75, 5), 63, original));
        assertEquals(1, asked.get(), "the low band is shared");
        assertEquals(Biome.Precipitation.SNOW, cache.precipitation(plains, new BlockPos(3, 200, 5), 63, original));
        // y 200 needs a second call, and the SNOW it returns also serves y 220 in that column.
        assertEquals(Biome.Precipitation.SNOW, cache.precipitation(plains, new BlockPos(3, 220, 5), 63, original));
        assertEquals(2, asked.get(), "above the lowest snow height it snows");
        // x 4 is another column, so it costs a third call even at the same height.
        assertEquals(Biome.Precipitation.RAIN, cache.precipitation(plains, new BlockPos(4, 70, 5), 63, original));
        assertEquals(3, asked.get(), "another column");
        int generation = cache.generation();
        // clear advances the cache's generation by one and drops every stored answer.
        cache.clear();
        assertEquals(generation + 1, cache.generation());
        cache.precipitation(plains, new BlockPos(3, 70, 5), 63, original);
        assertEquals(4, asked.get(), "cleared");
    }

    /** A block container with the palette version the collision memo reads. */
    private static final class Container extends PalettedContainer<BlockState> implements ParticleAirCollision.Reach {
        /**
         * version is the palette version the memo compares. code just stores whatever reach code
         * is set.
         */
        int version, code;

        public int polydium$paletteVersion() {
            return version;
        }

        public void polydium$bumpPaletteVersion() {
            version++;
        }

        public void polydium$detachPaletteVersion() {
            // Detaching marks the version as -1.
            version = -1;
        }

        public int polydium$reachCode() {
            return code;
        }

        public void polydium$setReachCode(int code) {
            this.code = code;
        }
    }

    @Test
    void collisionMemoMatchesOnlyTheSameSweepOfTheSameSection() {
        Container states = new Container();
        LevelChunkSection section = new LevelChunkSection(states, null);
        ParticleAirCollision.Memo memo = new ParticleAirCollision.Memo();
        // A fresh memo has nothing stored and matches no sweep.
        assertFalse(memo.matches(0, 0, 0, 1, 1, 1), "an empty memo");
        memo.remember(section, states, 0, 0, 0, 0, 1, 1, 1);
        // matches takes the last six numbers given to remember.
        assertTrue(memo.matches(0, 0, 0, 1, 1, 1));
        // Changing the last value from 1 to 0 is a different sweep, so the scan has to run again.
        assertFalse(memo.matches(0, 0, 0, 1, 1, 0), "a smaller sweep scans again");
        // Editing the section moves its palette version away from the one the memo saved.
        states.polydium$bumpPaletteVersion();
        assertFalse(memo.matches(0, 0, 0, 1, 1, 1), "an edited section");
        // The memo now holds a container other than the one inside section, so the same sweep no
        // longer matches.
        memo.remember(section, new Container(), 1, 0, 0, 0, 1, 1, 1);
        assertFalse(memo.matches(0, 0, 0, 1, 1, 1), "a replaced container");
    }

    @Test
    void collisionLeavesDebugLevelsToTheGame() {
        Level debug = new Level() {
            @Override
            public boolean isDebug() {
                return true;
            }
        };
        // collide returns null for this level without needing the null second argument.
        assertNull(ParticleAirCollision.collide(debug, null, new AABB(0, 0, 0, 1, 1, 1), new Vec3(0, -1, 0), new ParticleAirCollision.Memo()));
    }
}
