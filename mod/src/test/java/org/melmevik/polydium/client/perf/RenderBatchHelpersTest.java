/*
 * Covers FenceBatcher, BatchOrder, AnimatedSpriteOrder, DeadParticleIterator, EntityCullLerp and
 * FullCubeShape with small hand-built inputs. FenceBatcher is driven through its static factory
 * and glFlush hooks. The test replaces those hooks with counters to see how many real fences are
 * made, waited on, closed and flushed. EntityCullLerp reads a system property once when it loads,
 * so the property is set in a BeforeAll before this class's tests run.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Batching and ordering helpers of the render passes, and the entity cull box. */
class RenderBatchHelpersTest {
    @BeforeAll
    static void withoutTheBoxAccessor() {
        // Read once when EntityCullLerp loads: here the in-place box accessor is not applied.
        System.setProperty("polydium.disable", "AABBAccessor");
    }

    /** A fence that counts how it is used. */
    private static final class CountingFence implements GpuFence {
        int waits, closes;

        /**
         * Reports completion at once, so a wait never blocks.
         */
        public boolean awaitCompletion(long timeout) {
            waits++;
            return true;
        }

        public void close() {
            closes++;
        }
    }

    @Test
    void deferredFencesShareOneRealFence() {
        List<CountingFence> made = new ArrayList<>();
        int[] flushes = {0};
        FenceBatcher.factory = () -> {
            CountingFence fence = new CountingFence();
            made.add(fence);
            return fence;
        };
        FenceBatcher.glFlush = () -> flushes[0]++;
        // Two deferred handles are created before any flush.
        GpuFence first = FenceBatcher.defer(), second = FenceBatcher.defer();
        FenceBatcher.flush();
        // flush creates one real fence for both handles.
        assertEquals(1, made.size());
        assertTrue(first.awaitCompletion(0));
        // After the first wait the batch counts as signalled, so the second handle returns true
        // without calling the fence.
        assertTrue(second.awaitCompletion(0));
        assertEquals(1, made.get(0).waits, "a signalled batch is not waited on again");
        first.close();
        assertEquals(0, made.get(0).closes);
        second.close();
        // Closing the same handle a second time is not counted again.
        second.close();
        assertEquals(1, made.get(0).closes, "closed with its last handle, once");
        // This handle's batch has not been flushed yet.
        GpuFence early = FenceBatcher.defer();
        assertTrue(early.awaitCompletion(0));
        assertEquals(1, flushes[0], "waiting on an unflushed batch flushes it");
        // A handle closed before the flush leaves its batch with no live handles, so the flush
        // makes no third fence.
        FenceBatcher.defer().close();
        FenceBatcher.flush();
        assertEquals(2, made.size(), "a batch whose handles were all closed needs no fence");
    }

    @Test
    void opaqueRunsAreSortedByPipelineOnly() {
        RenderPipeline a = new RenderPipeline(), b = new RenderPipeline();
        // The expected order is built from the identity hash of each pipeline, so the test holds
        // only if sortRuns orders by the same key.
        Comparator<Object> byId = Comparator.comparingInt(e -> System.identityHashCode(((RenderType) ((Map.Entry<?, ?>) e).getKey()).pipeline()));
        // blended is built with true as the second argument, and it splits the list into two
        // opaque runs.
        RenderType opaqueA = new RenderType(a, false), opaqueB = new RenderType(b, false), blended = new RenderType(a, true);
        List<Object> items = new ArrayList<>(List.of(new SimpleEntry<>(opaqueA, 1), new SimpleEntry<>(opaqueB, 2), new SimpleEntry<>(blended, 3),
            new SimpleEntry<>(opaqueB, 4), new SimpleEntry<>(opaqueA, 5)));
        List<Object> expected = new ArrayList<>(items);
        // Each opaque run, indexes 0–1 and 3–4, is sorted on its own.
        expected.subList(0, 2).sort(byId);
        expected.subList(3, 5).sort(byId);
        BatchOrder.sortRuns(items, BatchOrder.OPAQUE, BatchOrder.BY_PIPELINE);
        assertEquals(expected, items);
        assertEquals(3, ((Map.Entry<?, ?>) items.get(2)).getValue(), "the blended entry stays where it was");
    }

    @Test
    void interpolatedAnimationsComeFirst() {
        final class State extends SpriteContents.AnimationState implements AnimatedSpriteOrder.Interpolated {
            final boolean interpolate;

            State(boolean interpolate) {
                // AnimationState is an inner class of SpriteContents, so its superclass
                // constructor needs an enclosing instance.
                new SpriteContents().super();
                this.interpolate = interpolate;
            }

            public boolean polydium$interpolateFrames() {
                return interpolate;
            }

            public void polydium$interpolateFrames(boolean interpolate) {
            }
        }
        State plainA = new State(false), smooth = new State(true), plainB = new State(false);
        // Interpolating states move to the front, and the others keep their relative order.
        assertEquals(List.of(smooth, plainA, plainB), AnimatedSpriteOrder.group(List.of(plainA, smooth, plainB)));
    }

    @Test
    void deadParticlesAreTakenOutOfTheQueue() {
        Particle alive = new Particle(), dead = new Particle();
        dead.remove();
        ArrayDeque<Object> particles = new ArrayDeque<>(List.of(alive, dead, "not a particle"));
        // of takes the dead particle out of the deque and iterates over what it removed, while the
        // string is skipped and stays in place.
        Iterator<Object> removed = DeadParticleIterator.of(particles);
        assertSame(dead, removed.next());
        assertFalse(removed.hasNext());
        assertEquals(List.of(alive, "not a particle"), new ArrayList<>(particles));
        // For a List.of input, of returns null rather than an iterator.
        assertNull(DeadParticleIterator.of(List.of(dead)));
    }

    @Test
    void cullBoxFollowsThePartialTick() {
        Entity entity = new Entity();
        // x is 10 while the old x stays 0, as the assertion message below states, so the entity
        // counts as moved.
        entity.setPos(10, 0, 0);
        AABB box = new AABB(9.5, 0, -0.5, 10.5, 2, 0.5);
        assertSame(box, EntityCullLerp.lerp(entity, box), "outside the entity pass");
        EntityCullLerp.begin(0.25f);
        // With a partial tick of 0.25 the interpolated x is 0 + 0.25 × 10 = 2.5. Subtracting the
        // box's half-width 0.5 gives a minX of 2.0.
        AABB moved = EntityCullLerp.lerp(entity, box);
        assertEquals(2.0, moved.minX, 1e-9, "a quarter of the way from the old x 0");
        // The property disabled the accessor, so inflateMoved returns null and the caller has to
        // inflate.
        assertNull(EntityCullLerp.inflateMoved(moved, 0.5), "without the accessor the caller inflates");
        entity.xOld = 10;
        // When the old x equals x the entity has not moved, and the same box object comes back.
        assertSame(box, EntityCullLerp.lerp(entity, box), "an entity that did not move");
        EntityCullLerp.end();
        // end marks the pass as over by setting partialTick to NaN.
        assertTrue(Float.isNaN(EntityCullLerp.partialTick));
    }

    @Test
    void fullCubeFacesShareTheBlockShape() {
        class_265 cube = new class_265(new double[]{0, 0, 0}, new double[]{1, 1, 1});
        // A shape spanning 0 to 1 on every axis is replaced by the instance from
        // class_259.method_1077, and other shapes come back unchanged.
        assertSame(class_259.method_1077(), FullCubeShape.canonical(cube));
        class_265 slab = new class_265(new double[]{0, 0, 0}, new double[]{1, 0.5, 1});
        assertSame(slab, FullCubeShape.canonical(slab));
    }
}
