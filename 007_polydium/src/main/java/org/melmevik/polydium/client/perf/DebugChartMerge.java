/*
 * Collects a run of elements passed to hold between begin and end, and hands rectangles whose
 * comp_4055, comp_4056 and comp_4069 match to the target's method_70919 as one element. hold
 * appends each qualifying rectangle to HELD. A change of target, a mismatch or any other element
 * flushes the run first. flush submits either the lone rectangle or a Merged over a copy of the
 * list. All state is static and unsynchronized, so calls must not interleave across threads.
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

/**
 * Merges consecutive F3 chart rectangles that share pipeline, texture and scissor
 * into one element. Rectangles are held between {@link #begin} and {@link #end} and
 * submitted together when the run breaks.
 */
public final class DebugChartMerge {

    /**
     * Every entry matches HELD.get(0) on the three keys and has a non-null comp_4274.
     */
    private static final ArrayList<class_11242> HELD = new ArrayList<>();
    /**
     * The object the held rectangles were passed with; null whenever HELD is empty.
     */
    private static class_11246 target;
    private static boolean merging;
    // set while flush submits, so the submitted element passes through hold unheld
    private static boolean submitting;

    private DebugChartMerge() {
    }

    public static void begin() {
        // Submits anything left from an earlier run so it is not merged into the new one.
        flush();
        merging = true;
    }

    public static void end() {
        try {
            flush();
        } finally {
            merging = false;
        }
    }

    /**
     * Holds a mergeable rectangle and returns true; for any other element flushes
     * what is held and returns false.
     */
    public static boolean hold(final class_11246 state, final class_11244 element) {
        if (!merging || submitting) {
            return false;
        }
        // A rectangle without comp_4274 cannot add to merged bounds, so it ends the run.
        if (!(element instanceof class_11242 rect) || rect.comp_4274() == null) {
            flush();
            return false;
        }
        // The pipeline is compared by identity, texture and scissor by equals. For A, A, B, the
        // two A rectangles go out as one Merged when B arrives, and B starts a new run.
        if (!HELD.isEmpty() && (target != state || !mergeable(HELD.get(0), rect))) {
            flush();
        }
        target = state;
        HELD.add(rect);
        return true;
    }

    public static void flush() {
        if (submitting || HELD.isEmpty()) {
            return;
        }
        submitting = true;
        try {
            // A lone rectangle is submitted unwrapped. The copy matters because HELD is cleared
            // below.
            class_11244 element = HELD.size() == 1 ? HELD.get(0) : new Merged(List.copyOf(HELD));
            target.method_70919(element);
        } finally {
            // Runs even if method_70919 throws, so a failed batch is dropped rather than
            // resubmitted.
            HELD.clear();
            target = null;
            submitting = false;
        }
    }

    private static boolean mergeable(final class_11242 first, final class_11242 next) {
        return first.comp_4055() == next.comp_4055()
            && Objects.equals(first.comp_4056(), next.comp_4056())
            && Objects.equals(first.comp_4069(), next.comp_4069());
    }

    /**
     * Vertices of its rectangles in order, one pipeline/texture/scissor binding for
     * all of them.
     */
    private static final class Merged implements class_11244 {
        private final List<class_11242> rectangles;
        private final class_8030 bounds;

        private Merged(final List<class_11242> rectangles) {
            this.rectangles = rectangles;
            // Takes the union of the comp_4274 boxes: (0,0)-(2,5) and (4,1)-(6,3) give left 0, top
            // 0, right 6, bottom 5, stored with spans 6 and 5.
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (final class_11242 rectangle : rectangles) {
                final class_8030 rectBounds = rectangle.comp_4274();
                left = Math.min(left, rectBounds.method_49620());
                top = Math.min(top, rectBounds.method_49618());
                right = Math.max(right, rectBounds.method_49621());
                bottom = Math.max(bottom, rectBounds.method_49619());
            }
            this.bounds = new class_8030(left, top, right - left, bottom - top);
        }

        @Override
        public void method_70917(final class_4588 consumer) {
            for (final class_11242 rectangle : rectangles) {
                rectangle.method_70917(consumer);
            }
        }

        @Override
        public RenderPipeline comp_4055() {
            // The first rectangle stands for all of them, since hold only admits matching ones.
            return this.rectangles.get(0).comp_4055();
        }

        @Override
        public class_11231 comp_4056() {
            return this.rectangles.get(0).comp_4056();
        }

        @Override
        public class_8030 comp_4069() {
            return this.rectangles.get(0).comp_4069();
        }

        @Override
        public class_8030 comp_4274() {
            return this.bounds;
        }
    }
}
