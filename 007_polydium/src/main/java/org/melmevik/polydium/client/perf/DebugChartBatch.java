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
 * Batches the F3 chart rectangles drawn between {@link #begin} and {@link #end}: consecutive
 * rectangles that share pipeline, texture setup and scissor are submitted to the GUI render state
 * as one element. Any other submission to the state is a barrier that submits the held rectangles
 * first, so the drawing order stays the same.
 */
public final class DebugChartBatch {
	private static final List<class_11242> HELD = new ArrayList<>();
	private static class_11246 target;
	private static boolean batching;
	// set while the held rectangles are submitted, so their element is not captured again
	private static boolean submitting;

	private DebugChartBatch() {
	}

	public static void begin() {
		barrier();
		batching = true;
	}

	public static void end() {
		try {
			barrier();
		} finally {
			batching = false;
		}
	}

	/**
	 * Holds a chart rectangle submitted to {@code state} and returns true; returns false for
	 * anything else, which is submitted after the held rectangles.
	 */
	public static boolean capture(class_11246 state, class_11244 element) {
		if (!batching || submitting) return false;
		if (!(element instanceof class_11242 rectangle) || rectangle.comp_4274() == null) {
			barrier();
			return false;
		}
		if (!HELD.isEmpty() && (target != state || !sameBatch(HELD.get(0), rectangle))) barrier();
		target = state;
		HELD.add(rectangle);
		return true;
	}

	/** Submits the held rectangles, one element for all of them. */
	public static void barrier() {
		if (submitting || HELD.isEmpty()) return;
		submitting = true;
		try {
			target.method_70919(HELD.size() == 1 ? HELD.get(0) : new Rectangles(List.copyOf(HELD)));
		} finally {
			HELD.clear();
			target = null;
			submitting = false;
		}
	}

	private static boolean sameBatch(class_11242 first, class_11242 next) {
		return first.comp_4055() == next.comp_4055()
			&& Objects.equals(first.comp_4056(), next.comp_4056())
			&& Objects.equals(first.comp_4069(), next.comp_4069());
	}

	private static final class Rectangles implements class_11244 {
		private final List<class_11242> rectangles;
		private final class_8030 bounds;

		private Rectangles(List<class_11242> rectangles) {
			this.rectangles = rectangles;

			// Union of the bounds of all batched rectangles
			int left = Integer.MAX_VALUE;
			int top = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE;
			int bottom = Integer.MIN_VALUE;
			for (class_11242 rectangle : rectangles) {
				class_8030 rectangleBounds = rectangle.comp_4274();
				left = Math.min(left, rectangleBounds.method_49620());
				top = Math.min(top, rectangleBounds.method_49618());
				right = Math.max(right, rectangleBounds.method_49621());
				bottom = Math.max(bottom, rectangleBounds.method_49619());
			}
			this.bounds = new class_8030(left, top, right - left, bottom - top);
		}

		@Override
		public void method_70917(class_4588 consumer, float z) {
			for (class_11242 rectangle : rectangles) {
				rectangle.method_70917(consumer, z);
			}
		}

		@Override
		public RenderPipeline comp_4055() {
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
