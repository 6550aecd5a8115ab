package org.melmevik.polydium.client.perf;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.client.renderer.texture.SpriteContents;

/*
 * Reorders animation states so interpolated ones come first and frame-switching
 * ones after, keeping the relative order within each group.
 */
public final class AnimatedSpriteOrder {
	private AnimatedSpriteOrder() {
	}

	public static ImmutableList<SpriteContents.AnimationState> group(List<SpriteContents.AnimationState> states) {
		ImmutableList.Builder<SpriteContents.AnimationState> grouped = ImmutableList.builderWithExpectedSize(states.size());
		for (SpriteContents.AnimationState state : states) {
			if (((Interpolated) state).polydium$interpolateFrames()) {
				grouped.add(state);
			}
		}
		for (SpriteContents.AnimationState state : states) {
			if (!((Interpolated) state).polydium$interpolateFrames()) {
				grouped.add(state);
			}
		}
		return grouped.build();
	}

	/*
	 * Whether an animation state interpolates between its frames.
	 */
	public interface Interpolated {
		boolean polydium$interpolateFrames();

		void polydium$interpolateFrames(boolean interpolate);
	}
}
