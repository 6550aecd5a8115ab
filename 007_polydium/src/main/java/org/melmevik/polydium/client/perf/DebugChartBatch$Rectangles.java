package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.class_11231;
import net.minecraft.class_11242;
import net.minecraft.class_11244;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

final class Rectangles implements class_11244 {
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
