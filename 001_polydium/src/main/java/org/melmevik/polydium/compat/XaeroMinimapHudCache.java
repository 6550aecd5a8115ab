/*
 * Decides each frame whether a minimap HUD image may be reused instead of redrawn. It allows a
 * redraw about every sixtieth of a second while zooming, turning or moving, and every 50 ms when
 * still. Each instance keeps its own last redraw time, key and yaw, so one instance serves one
 * minimap.
 */
package org.melmevik.polydium.compat;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.melmevik.polydium.client.PolydiumToggles;

public final class XaeroMinimapHudCache {

    /**
     * Integer division gives 16,666,666 ns.
     */
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static final long IDLE_NANOS = 50_000_000L;

    private long lastRender;
    private int lastKey;
    private float lastYaw;

    // Redraws at frame rate while the view changes and less often while it is still.
    public boolean reuse(int key, boolean zooming) {
        if (!PolydiumToggles.xaeroMinimapHudCache) return false;
        class_310 mc = class_310.method_1551();
        float yaw = mc.field_1773.method_19418().method_19330();
        long interval = zooming || yaw != lastYaw || moved(mc.method_1560()) ? FRAME_NANOS : IDLE_NANOS;
        long now = System.nanoTime();
        long elapsed = now - lastRender;
        // A changed key always forces a redraw, whatever the time.
        if (key == lastKey && elapsed < interval) return true;
        // Keep a steady cadence unless a redraw was missed by more than one interval.
        lastRender = key == lastKey && elapsed < interval * 2 ? lastRender + interval : now;
        lastKey = key;
        lastYaw = yaw;
        return false;
    }

    private static boolean moved(class_1297 camera) {
        // A null camera counts as moved, which keeps redraws at frame rate.
        return camera == null || camera.method_23317() != camera.field_6014 || camera.method_23321() != camera.field_5969;
    }
}
