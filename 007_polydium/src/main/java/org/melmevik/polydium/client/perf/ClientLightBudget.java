package org.melmevik.polydium.client.perf;

import org.melmevik.polydium.client.PolydiumToggles;

/*
 * Limits how much of a frame client light updates may take, deferring the
 * rest to later frames but never longer than a maximum delay.
 */
public final class ClientLightBudget {
	// Time a frame may spend on light updates before deferring the rest.
	private static final long BUDGET_NS = 2_000_000;

	// How long updates may be deferred before they run anyway.
	private static final long MAX_DELAY_NS = 50_000_000;

	private static long start;
	private static long deferredSince;
	private static boolean deferred;

	/*
	 * Set when a game tick ran; a frame that follows one gets no budget for light updates.
	 */
	public static boolean ticked;
	private static boolean tickFrame;

	private ClientLightBudget() {
	}

	public static void begin(boolean client) {
		if (!client) {
			return;
		}
		start = System.nanoTime();
		tickFrame = ticked && PolydiumToggles.clientLightBudget;
		ticked = false;
		if (!deferred) {
			deferredSince = 0;
		}
		deferred = false;
	}

	/*
	 * Whether another light update may run now. Only the client's updates are limited.
	 */
	public static boolean takeNext(boolean client) {
		if (!client || !PolydiumToggles.clientLightBudget) {
			return true;
		}
		long now = System.nanoTime();
		if (!tickFrame && now - start < BUDGET_NS) {
			return true;
		}
		if (deferredSince == 0) {
			deferredSince = start;
		}
		if (now - deferredSince > MAX_DELAY_NS) {
			return true;
		}
		deferred = true;
		return false;
	}
}
