/*
 * Exercises block-level helpers with hand-built worlds, chunks and models whose lambdas count
 * their calls. The helpers decide whether a fluid block is fully enclosed by the same fluid, cache
 * the block under an entity shadow once per tick, and scan a model's sprites for translucency,
 * which also decides whether a particle moves to the terrain layer. The counters show how often
 * each helper reached into the world or model, not just what it answered. EntityShadowBlockCache
 * and SpriteTransparency keep state across calls, so each test's later calls rely on its earlier
 * ones.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.fabricmc.fabric.api.renderer.v1.model.FabricBakedModel;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_5819;
import net.minecraft.class_7764;
import net.minecraft.class_777;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** Block-level helpers: enclosed fluids, shadow blocks and sprite translucency. */
class BlockHelpersTest {
    /**
     * Builds a block state whose only behaviour is reporting the given fluid.
     */
    private static BlockState holding(Fluid fluid) {
        return new BlockState() {
            @Override
            public FluidState getFluidState() {
                return new FluidState(fluid);
            }
        };
    }

    /**
     * Adapts a position-to-state function into a BlockGetter.
     */
    private static BlockGetter world(java.util.function.Function<BlockPos, BlockState> states) {
        return new BlockGetter() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                return states.apply(pos);
            }
        };
    }

    @Test
    void fluidIsEnclosedOnlyBySameFluidWithoutARenderOverride() {
        BlockState water = holding(Fluids.WATER);
        BlockPos centre = new BlockPos(0, 64, 0), above = new BlockPos(0, 65, 0);
        BlockGetter lake = world(pos -> water);
        // Every position except y 65 holds water, so only the block directly above the centre
        // breaks the enclosure.
        BlockGetter surface = world(pos -> pos.getY() == 65 ? new BlockState() : water);
        FluidState state = new FluidState(Fluids.WATER);
        assertTrue(EnclosedFluid.enclosed(lake, centre, state, new BlockPos.MutableBlockPos()));
        assertFalse(EnclosedFluid.enclosed(surface, centre, state, new BlockPos.MutableBlockPos()), "air above at " + above);
        // A fluid that is neither water nor lava is not reported as enclosed.
        assertFalse(EnclosedFluid.enclosed(lake, centre, new FluidState(new Fluid()), new BlockPos.MutableBlockPos()), "only water and lava");
        // Once a renderer is registered for lava, lava counts as not enclosed even when lava
        // surrounds it; the registration stays for the rest of the run.
        FluidRenderingRegistry.register(Fluids.LAVA, new Object());
        assertFalse(EnclosedFluid.enclosed(world(pos -> holding(Fluids.LAVA)), centre, new FluidState(Fluids.LAVA), new BlockPos.MutableBlockPos()), "a mod renders it");
    }

    @Test
    void shadowBlockIsLookedUpOncePerTick() {
        AtomicInteger lookups = new AtomicInteger();
        // The chunk counts each block lookup.
        class_2791 chunk = pos -> {
            lookups.incrementAndGet();
            return new class_2680();
        };
        // Light readers that return 15 or 2 for any position.
        net.minecraft.class_4538 bright = pos -> 15, dark = pos -> 2;
        class_2338 pos = new class_2338(1, 70, 1);
        EntityShadowBlockCache.Entry entry = EntityShadowBlockCache.get(bright, pos, chunk);
        assertEquals(15, entry.brightness());
        // An equal but distinct position hits the same cached entry without a second lookup.
        assertSame(entry, EntityShadowBlockCache.get(bright, new class_2338(1, 70, 1), chunk));
        assertEquals(1, lookups.get());
        // Advancing the shared tick makes the cached entry stale.
        PerfClock.tick++;
        EntityShadowBlockCache.get(bright, pos, chunk);
        assertEquals(2, lookups.get(), "a new tick looks again");
        // At light 2 get gives no entry at all, not a dim one.
        assertNull(EntityShadowBlockCache.get(dark, pos, chunk), "another level, too dark for a shadow");
    }

    /**
     * Joins the vanilla and Fabric model types so that one lambda can serve as both.
     */
    private interface Model extends class_1087, FabricBakedModel {
    }

    @Test
    void modelTranslucencyIsScannedOnceFromItsSprites() {
        class_1058 opaque = new class_1058(), glass = new class_1058();
        opaque.setContents(new Contents(false));
        glass.setContents(new Contents(true));
        AtomicInteger scans = new AtomicInteger();
        Model solid = (state, face, random) -> {
            scans.incrementAndGet();
            return List.of(new class_777(opaque, false));
        };
        // Glass quads appear on only one face, so the scan must check every face to find them.
        Model window = (state, face, random) -> face == class_2350.field_11033 ? List.of(new class_777(glass, false)) : List.of();
        Model empty = (state, face, random) -> List.of();
        assertFalse(SpriteTransparency.modelHasTranslucent(solid));
        assertFalse(SpriteTransparency.modelHasTranslucent(solid));
        // Two calls give seven queries, all made by the first call: six faces plus the unculled
        // list, so the result is kept per model.
        assertEquals(7, scans.get(), "six faces and the unculled quads, once");
        assertTrue(SpriteTransparency.modelHasTranslucent(window));
        assertTrue(SpriteTransparency.modelHasTranslucent(empty), "a model without quads is not trusted");
        assertTrue(SpriteTransparency.hasTranslucent(glass));
        // Opaque sprite particles move to the terrain layer; translucent or faded ones stay.
        net.minecraft.class_3940.class_11941 opaqueLayer = net.minecraft.class_3940.class_11941.field_62639;
        // The third argument is the particle's alpha: an opaque sprite at 1.0 moves to TERRAIN,
        // while a glass sprite or an alpha of 0.5 keeps the given layer.
        assertSame(OpaqueParticles.TERRAIN, OpaqueParticles.layer(opaqueLayer, opaque, 1.0F));
        assertSame(opaqueLayer, OpaqueParticles.layer(opaqueLayer, glass, 1.0F));
        assertSame(opaqueLayer, OpaqueParticles.layer(opaqueLayer, opaque, 0.5F));
    }

    /**
     * Sprite contents whose translucency is fixed at construction and reported through the Holder
     * interface that SpriteTransparency reads.
     */
    private static final class Contents extends class_7764 implements SpriteTransparency.Holder {
        private final boolean translucent;

        Contents(boolean translucent) {
            this.translucent = translucent;
        }

        public boolean polydium$hasTranslucent() {
            return translucent;
        }
    }
}
