/*
 * Coalesces runs of GUI rectangle elements into one submitted element while a begin/end window is
 * open. Callers offer each element to hold: true means it was queued, and false means the caller
 * must submit it itself. Queued rectangles share one target and matching pipeline, textures and
 * scissor. Any element that cannot join the run flushes it first, so submission order is
 * preserved. flush hands the run to the target's method_70919 as a single rectangle or a Merged
 * wrapper.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_11231;
import net.minecraft.class_11242;
import net.minecraft.class_11244;
import net.minecraft.class_11246;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

public final class DebugChartMerge {

    /**
     * Whenever this list is non-empty, target holds the state it must be submitted to.
     */
    private static final ArrayList<class_11242> HELD = new ArrayList<>();
    private static class_11246 target;
    private static boolean merging;
    /**
     * Set during flush so that a submit calling back into hold or flush passes straight through
     * instead of queueing or recursing.
     */
    private static boolean submitting;

    private DebugChartMerge() {}

    public static void begin() {
        // Drains anything left from an earlier window so it is not merged with the new one.
        flush();
        merging = true;
    }

    public static void end() {
        try {
            flush();
        } finally {
            // Cleared in finally so a failing submit still closes the window.
            merging = false;
        }
    }

    // Holds back consecutive rectangles sharing pipeline, textures and scissor so they are submitted as one element.
    public static boolean hold(final class_11246 state, final class_11244 element) {
        if (!merging || submitting) return false;
        // Non-rectangles, and rectangles with no comp_4274 bounds for Merged to union, end the run
        // and are then submitted unmerged by the caller.
        if (!(element instanceof class_11242 rectangle) || rectangle.comp_4274() == null) {
            flush();
            return false;
        }
        if (!HELD.isEmpty() && (target != state || !mergeable(HELD.get(0), rectangle))) flush();
        target = state;
        HELD.add(rectangle);
        return true;
    }

    public static void flush() {
        if (submitting || HELD.isEmpty()) return;
        submitting = true;
        try {
            // A run of one is passed through as is, with no wrapper; List.copyOf snapshots the run
            // because HELD is cleared right after.
            class_11244 element = HELD.size() == 1 ? HELD.get(0) : new Merged(List.copyOf(HELD));
            target.method_70919(element);
        } finally {
            HELD.clear();
            target = null;
            submitting = false;
        }
    }

    private static boolean mergeable(final class_11242 first, final class_11242 next) {
        // Pipelines compare by identity and textures and scissor by equals, so rectangles with
        // null scissors on both sides still match.
        return first.comp_4055() == next.comp_4055()
                && Objects.equals(first.comp_4056(), next.comp_4056())
                && Objects.equals(first.comp_4069(), next.comp_4069());
    }

    private static final class Merged implements class_11244 {
        private final List<class_11242> rectangles;
        private final class_8030 bounds;

        private Merged(final List<class_11242> rectangles) {
            this.rectangles = rectangles;
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (class_11242 rectangle : rectangles) {
                class_8030 bounds = rectangle.comp_4274();
                left = Math.min(left, bounds.method_49620());
                top = Math.min(top, bounds.method_49618());
                right = Math.max(right, bounds.method_49621());
                bottom = Math.max(bottom, bounds.method_49619());
            }
            // Example: rectangles spanning left 0 to right 10, top 0 to bottom 5, and left 20 to
            // right 25, top 2 to bottom 7, give left 0, top 0, width 25, height 7.
            this.bounds = new class_8030(left, top, right - left, bottom - top);
        }

        @Override
        public void method_70917(final class_4588 consumer, final float z) {
            for (class_11242 rectangle : rectangles) rectangle.method_70917(consumer, z);
        }

        @Override
        public RenderPipeline comp_4055() {
            // Taking this from the first rectangle is valid because mergeable required every
            // rectangle to share it.
            return rectangles.get(0).comp_4055();
        }

        @Override
        public class_11231 comp_4056() {
            return rectangles.get(0).comp_4056();
        }

        @Override
        public class_8030 comp_4069() {
            return rectangles.get(0).comp_4069();
        }

        @Override
        public class_8030 comp_4274() {
            return bounds;
        }
    }
}
