/*
 * Drives OcclusionCuller through a full hide-and-reveal cycle on a test Region. The Region's
 * per-section arrays are plain fields that the culler reads and writes through RegionOcclusion.
 * Each step runs cull, captures depth, culls again and then filters the section iterator. filter
 * drops sections marked hidden and returns null once none are left. GpuWaitMeter, OcclusionDepth
 * and OcclusionCuller keep static state across the test, so each step depends on the ones before
 * it.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;
import net.minecraft.class_276;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Sections behind the captured depth are hidden until something may uncover them. */
class OcclusionCullerTest {
    private static final class Region extends RenderRegion implements RegionOcclusion {
        /**
         * Four longs give 256 bits, one per section, matching the 256 entries of bounds and
         * animated.
         */
        final long[] hidden = new long[4], tested = new long[4], bounds = new long[256];
        final int[] animated = new int[256];
        int generation;
        long hiddenAfter;

        Region() {
            super(-8, -8, -40);
        }

        public long[] polydium$getHiddenSections() { return hidden; }
        public long[] polydium$getTestedSections() { return tested; }
        public long[] polydium$getSectionBounds() { return bounds; }
        /**
         * A fresh zero array is returned on each call, so writes to it are not kept.
         */
        public long[] polydium$getChangedAt() { return new long[256]; }
        public int[] polydium$getAnimatedBounds() { return animated; }
        public int polydium$getTestedGeneration() { return generation; }
        public void polydium$setTestedGeneration(int generation) { this.generation = generation; }
        public long polydium$getHiddenAfter() { return hiddenAfter; }
        public void polydium$setHiddenAfter(long hiddenAfter) { this.hiddenAfter = hiddenAfter; }
    }

    /**
     * A null iterator counts as nothing drawn, which matches filter's null result.
     */
    private static List<Integer> drawn(ByteIterator sections) {
        List<Integer> out = new java.util.ArrayList<>();
        while (sections != null && sections.hasNext()) out.add(sections.nextByteAsInt());
        return out;
    }

    @Test
    void sectionsBehindTheDepthAreHiddenUntilRebuilt() throws InterruptedException {
        // A half second spent waiting on the GPU makes culling worth its cost.
        GpuWaitMeter.beginWait();
        Thread.sleep(550);
        GpuWaitMeter.endWait();
        assertTrue(GpuWaitMeter.cullingPays());
        Region region = new Region();
        region.bounds[0] = SectionBounds.FULL;  // in front of the camera
        region.bounds[7] = SectionBounds.FULL;  // behind it
        // The list holds section indices 0 and 7 of the region.
        ChunkRenderList list = new ChunkRenderList(region, 0, 7);
        // Perspective projection with near plane 0.05 and far plane 512, and an identity
        // model-view.
        ChunkRenderMatrices matrices = new ChunkRenderMatrices(new Matrix4f().perspective(1.2f, 16 / 9f, 0.05f, 512), new Matrix4f());
        // The lambda ignores its reverse flag and yields the single list. No depth has been
        // captured yet, so nothing is hidden.
        OcclusionCuller.cull(reverse -> List.of(list).iterator(), matrices, 0, 0, 0);
        assertEquals(List.of(0, 7), drawn(OcclusionCuller.filter(list, list.sectionsWithGeometryIterator(false))), "no depth yet");
        assertTrue(OcclusionDepth.canCapture());
        // The stand-in device reads back a depth of 0: everything in view lies behind it.
        OcclusionDepth.capture(new class_276());
        OcclusionCuller.cull(reverse -> List.of(list).iterator(), matrices, 0, 0, 0);
        // After the capture, section 0, which is in view, is hidden. Section 7 lies behind the
        // camera and stays drawn.
        assertEquals(List.of(7), drawn(OcclusionCuller.filter(list, list.sectionsWithGeometryIterator(false))));
        // hiddenRebuilt clears the hidden mark of section 0, so it is drawn again until the next
        // cull.
        OcclusionCuller.hiddenRebuilt(region, 0);
        assertEquals(List.of(0, 7), drawn(OcclusionCuller.filter(list, list.sectionsWithGeometryIterator(false))));
        ChunkRenderList hiddenOnly = new ChunkRenderList(region, 0);
        // For a list holding only section 0, the cull hides it again, and filter returns null
        // rather than an empty iterator.
        OcclusionCuller.cull(reverse -> List.of(hiddenOnly).iterator(), matrices, 0, 0, 0);
        assertNull(OcclusionCuller.filter(hiddenOnly, hiddenOnly.sectionsWithGeometryIterator(false)), "nothing left to draw");
        // reset drops every hidden mark, which is how a new level starts.
        OcclusionCuller.reset();
        assertEquals(List.of(0), drawn(OcclusionCuller.filter(hiddenOnly, hiddenOnly.sectionsWithGeometryIterator(false))), "a new level");

        // An animated block left out of the capture but outside its view covers nothing.
        Region side = new Region();
        side.bounds[0] = SectionBounds.FULL;
        side.bounds[224] = SectionBounds.FULL;  // far to the right, out of view
        side.animated[224] = SectionBounds.FULL;
        ChunkRenderList both = new ChunkRenderList(side, 0, 224);
        Thread.sleep(20);
        OcclusionCuller.cull(reverse -> List.of(both).iterator(), matrices, 0, 0, 0);
        OcclusionDepth.capture(new class_276());
        OcclusionDepth.requestCapture();
        Thread.sleep(20);
        OcclusionCuller.cull(reverse -> List.of(both).iterator(), matrices, 0, 0, 0);
        OcclusionDepth.capture(new class_276());
        OcclusionCuller.cull(reverse -> List.of(both).iterator(), matrices, 0, 0, 0);
        // Section 0 is hidden again while 224, which is out of view, is still drawn, so the
        // animated bounds of 224 did not keep 0 visible.
        assertEquals(List.of(224), drawn(OcclusionCuller.filter(both, both.sectionsWithGeometryIterator(false))));
    }
}
