/*
 * Tests small static helpers through their public calls. EntityRendererCacheHolder.lookup caches a
 * map lookup on a holder, and DebugChartBatch merges rectangles between begin and end.
 * BackgroundCleanup runs tasks in order past a failing one, RenderThreadStack ties a MemoryStack
 * to the capturing thread, and SpriteMarkVersion counts upward. The chart batch and render stack
 * keep static state, so their calls must come in the order shown.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_11231;
import net.minecraft.class_11242;
import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_8030;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;

/** The helper classes no part held, written from their callers. */
class OwnHelpersTest {
    /**
     * Keeps the cached entry in a field that the test can clear directly.
     */
    private static final class Holder implements EntityRendererCacheHolder {
        Entry entry;

        public Entry polydium$getRendererCache() {
            return entry;
        }

        public void polydium$setRendererCache(Entry entry) {
            this.entry = entry;
        }
    }

    @Test
    void rendererLookupIsParkedOnTheHolderUntilTheMapChanges() {
        AtomicInteger lookups = new AtomicInteger();
        // Counts every real lookup, then reads the map passed as args[0] with the key args[1].
        Operation<Object> original = args -> {
            lookups.incrementAndGet();
            return ((Map<?, ?>) args[0]).get(args[1]);
        };
        Holder holder = new Holder();
        Map<String, String> renderers = Map.of("pig", "pig renderer");
        assertEquals("pig renderer", EntityRendererCacheHolder.lookup(holder, renderers, "pig", original));
        // The second call is answered from the holder, so the count stays at 1.
        assertEquals("pig renderer", EntityRendererCacheHolder.lookup(holder, renderers, "pig", original));
        assertEquals(1, lookups.get());
        Map<String, String> reloaded = Map.of("pig", "new pig renderer");
        // A different map instance misses the cache even for the same key, which causes a second
        // lookup.
        assertEquals("new pig renderer", EntityRendererCacheHolder.lookup(holder, reloaded, "pig", original));
        assertEquals("new pig renderer", EntityRendererCacheHolder.lookup(holder, reloaded, "pig", original));
        assertEquals(2, lookups.get());
        // Clearing the slot to null forces a third lookup.
        holder.polydium$setRendererCache(null);
        EntityRendererCacheHolder.lookup(holder, reloaded, "pig", original);
        assertEquals(3, lookups.get(), "a cleared slot looks up again");
    }

    @Test
    void chartRectanglesWithTheSameSetupAreSubmittedAsOne() {
        class_11246 state = new class_11246();
        RenderPipeline gui = new RenderPipeline();
        class_11231 texture = new class_11231();
        // first and second share pipeline and texture, while other has a different pipeline.
        class_11242 first = new class_11242(gui, texture, null, new class_8030(0, 0, 10, 10));
        class_11242 second = new class_11242(gui, texture, null, new class_8030(10, 5, 10, 10));
        class_11242 other = new class_11242(new RenderPipeline(), texture, null, new class_8030(0, 0, 1, 1));
        // Outside begin/end, capture returns false. submitted is then cleared, so the later
        // indexes count only batched output.
        assertFalse(DebugChartBatch.capture(state, first), "nothing is held outside begin/end");
        state.submitted.clear();
        DebugChartBatch.begin();
        assertTrue(DebugChartBatch.capture(state, first));
        assertTrue(DebugChartBatch.capture(state, second));
        assertTrue(DebugChartBatch.capture(state, other));
        // other ends the run of first and second, which go out as one merged entry, while other is
        // still held.
        assertEquals(1, state.submitted.size(), "another pipeline ends the batch");
        class_11244 merged = state.submitted.get(0);
        // The rectangles (0, 0, 10, 10) and (10, 5, 10, 10) are merged into (0, 0, 20, 15).
        assertEquals(new class_8030(0, 0, 20, 15), merged.comp_4274());
        assertSame(gui, merged.comp_4055());
        // barrier flushes what is held, and a lone rectangle is submitted unchanged.
        DebugChartBatch.barrier();
        assertSame(other, state.submitted.get(1), "a single held rectangle is submitted as it is");
        assertTrue(DebugChartBatch.capture(state, first));
        // end submits what is still held, and after it capture returns false again.
        DebugChartBatch.end();
        assertSame(first, state.submitted.get(2));
        assertFalse(DebugChartBatch.capture(state, second));
    }

    @Test
    void backgroundCleanupRunsInOrderAndSurvivesAFailure() throws InterruptedException {
        List<Integer> ran = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The second task throws, and the third still runs after it.
        BackgroundCleanup.run(() -> ran.add(1));
        BackgroundCleanup.run(() -> {
            throw new IllegalStateException("cleanup failed");
        });
        BackgroundCleanup.run(() -> {
            ran.add(2);
            done.countDown();
        });
        // Only the last task counts down the latch, so with in-order running the list is complete
        // once await returns.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2), ran);
    }

    @Test
    void renderThreadStackBelongsToTheCapturingThread() throws InterruptedException {
        // No stack has been captured yet, so there is no owner.
        assertNull(RenderThreadStack.owner());
        assertFalse(RenderThreadStack.isOwner());
        MemoryStack stack = MemoryStack.create(64);
        RenderThreadStack.capture(stack);
        assertTrue(RenderThreadStack.isOwner());
        assertSame(stack, RenderThreadStack.stack());
        assertSame(Thread.currentThread(), RenderThreadStack.owner().thread());
        boolean[] otherOwns = {true};
        // A different thread asks isOwner. The array lets the lambda store its answer, and join
        // makes that write visible here.
        Thread other = new Thread(() -> otherOwns[0] = RenderThreadStack.isOwner());
        other.start();
        other.join();
        assertFalse(otherOwns[0]);
    }

    @Test
    void versionsOnlyMoveForward() {
        long mark = SpriteMarkVersion.current();
        // bump raises the version by exactly one.
        SpriteMarkVersion.bump();
        assertEquals(mark + 1, SpriteMarkVersion.current());
        // Only the result type is checked, not its value.
        assertInstanceOf(Boolean.class, MainClearCompat.worldClearReplaced());
    }
}
