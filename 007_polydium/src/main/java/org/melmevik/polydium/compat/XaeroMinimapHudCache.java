/*
 * Throttles how often the minimap HUD is re-rendered. Each reuse call picks a period from zoom,
 * camera yaw and horizontal movement, then returns true while the content key is unchanged and the
 * period has not elapsed. Between calls it keeps the time slot of the last render and the key and
 * yaw seen at that render. When the toggle is off, every frame renders.
 */
package org.melmevik.polydium.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.melmevik.polydium.client.PolydiumToggles;

/**
 * Limits how often Xaero Minimap's HUD is re-rendered: while the key is unchanged, the last output is reused until an
 * interval has passed, a short one while the view changes and a longer one while it is still.
 */
public final class XaeroMinimapHudCache {
    /** Render interval while zooming, turning or moving (one 60 Hz frame). */
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    /** Render interval while the view is still. */
    private static final long IDLE_NANOS = 50_000_000L;

    private long lastRender;
    private int lastKey;
    private float lastYaw;

    /**
     * Decides whether this HUD frame may reuse the minimap's last output. {@code key} identifies the minimap's content;
     * {@code zooming} forces the short interval.
     *
     * @return whether to reuse the map's current state
     */
    public boolean reuse(int key, boolean zooming) {
        if (!PolydiumToggles.xaeroMinimapHudCache) return false;
        Minecraft mc = Minecraft.getInstance();
        float yaw = mc.gameRenderer.mainCamera().yRot();
        // The yaw is compared exactly against the yaw recorded at the last render, not the
        // previous call.
        long period = zooming || yaw != lastYaw || moved(mc.getCameraEntity()) ? FRAME_NANOS : IDLE_NANOS;

        long now = System.nanoTime();
        long elapsed = now - lastRender;
        if (key == lastKey && elapsed < period) return true;
        // Keep a steady cadence unless the render is more than one interval late or the key changed.
        lastRender = key == lastKey && elapsed < 2 * period ? lastRender + period : now;
        lastKey = key;
        // lastYaw changes only when a render happens, so a turn keeps the short period until a
        // render records the new yaw.
        lastYaw = yaw;
        return false;
    }

    /** Whether the camera entity moved horizontally since the last tick (true when there is none). */
    private static boolean moved(Entity camera) {
        // xo and zo hold the previous tick's position, so vertical movement alone does not count
        // as moving.
        return camera == null || camera.getX() != camera.xo || camera.getZ() != camera.zo;
    }
}
