/*
 * Decides, during a GUI item pass bracketed by begin and end, whether an item's cached atlas slot
 * needs a redraw. Each tracking item gets a stamp built from its bake reasons, the current texture
 * tick and the glint step. refresh compares that stamp with the one stored on the slot. Item
 * states and slots are cast to Access and Slot, so those casts fail for types not implementing
 * them.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.client.gui.render.DynamicAtlasAllocator;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;

// Redraws animated GUI items only when their animation actually moves.
public final class GuiItemBake {

	/**
	 * These are bit flags. stamp keeps the low three bits for them, so any flag must stay below 8.
	 */
	public static final int SPRITE = 1;
	public static final int FOIL = 2;

	// Milliseconds per glint step; zero or less keeps the glint step at zero.
	public static final int GLINT_INTERVAL = Integer.getInteger("polydium.guiGlintInterval", 0);

	/**
	 * This value is added into the stamp of items carrying the SPRITE reason.
	 */
	public static long textureTick;

	private static boolean preparing;
	private static long glintStep;

	private GuiItemBake() {
	}

	public static void begin() {
		preparing = true;
		// The step is computed once per pass, so every item in it shares the value. With an
		// interval of 50 at 1000 ms, the step is 20.
		glintStep = GLINT_INTERVAL > 0 ? System.currentTimeMillis() / GLINT_INTERVAL : 0;
	}

	public static void end() {
		preparing = false;
	}

	public static boolean animated(ItemStackRenderState state) {
		// This returns true outside begin and end, for oversized items and for non-tracking
		// states, so only in-pass tracking items are baked.
		return !preparing || state.isOversizedInGui() || !(state instanceof TrackingItemStackRenderState);
	}

	public static DynamicAtlasAllocator.SlotState refresh(DynamicAtlasAllocator.SlotState state, DynamicAtlasAllocator.Slot slot, TrackingItemStackRenderState item) {
		long stamp = stamp(item);
		if (stamp == 0) return state;
		Slot stamped = (Slot) slot;
		boolean ready = state == DynamicAtlasAllocator.SlotState.READY;
		// A ready slot whose stamp is unchanged is kept. A ready slot with a new stamp turns
		// STALE. Any other state is returned unchanged but still records the stamp.
		if (ready && stamped.polydium$stamp() == stamp) return state;
		stamped.polydium$setStamp(stamp);
		return ready ? DynamicAtlasAllocator.SlotState.STALE : state;
	}

	// Zero when not preparing, when the item has no bake reasons or when it is
	// animated. Otherwise the combined time of its reasons, shifted above the
	// reason bits so a change in reasons also changes the stamp.
	private static long stamp(TrackingItemStackRenderState item) {
		if (!preparing || !(item instanceof Access access)) return 0;
		int reasons = access.polydium$baked();
		if (reasons == 0 || item.isAnimated()) return 0;
		long time = ((reasons & SPRITE) != 0 ? textureTick : 0) + ((reasons & FOIL) != 0 ? glintStep : 0);
		// With reasons 3, textureTick 10 and glintStep 4, the time is 14 and the stamp is (14 <<
		// 3) | 3 = 115.
		return (time << 3) | reasons;
	}

	public interface Access {

		int polydium$baked();

		void polydium$bake(int reasons);
	}

	public interface Slot {

		long polydium$stamp();

		void polydium$setStamp(long stamp);
	}
}
