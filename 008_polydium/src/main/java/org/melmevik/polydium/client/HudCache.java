/*
 * On each frame, render either tells its caller to draw the HUD live or redraws the HUD into the
 * offscreen target through the supplied runnable. It redraws only when tracked state changed or
 * the refresh interval passed, and otherwise reuses the last capture. While draw runs, capturing
 * is true and the other public statics are called back. They store deferred crosshair and debug
 * draws, move the rest of the capture into the above target, and keep the tracked colour and alpha
 * test consistent with forced opaque alpha. Afterwards render draws the deferred pieces live and
 * composites the layers.
 */
package org.melmevik.polydium.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_53551716;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_90362304;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_96603444;
import net.minecraft.unmapped.C_97866173;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.opengl.GL11;
import org.melmevik.polydium.PolydiumConfig;

/**
 * Caches the vanilla HUD in a framebuffer. The HUD is redrawn into it at most at the configured rate, and the last capture
 * is composited over the world with a full-screen quad every frame.
 */
public final class HudCache {
    /**
     * render casts the GUI passed to it to this interface and calls these methods directly, so
     * overlays flagged during capture are drawn live instead of captured.
     */
    public interface Gui {
        void polydium$renderVignette(float brightness, C_43718703 window);

        void polydium$renderPumpkinOverlay(C_43718703 window);

        void polydium$renderNauseaOverlay(float time, C_43718703 window);
    }

    /**
     * This is true only from the start of a capture's draw.run() to its finally block, and
     * forcingOpaque depends on it.
     */
    public static boolean capturing;
    /**
     * These flags are cleared at each capture start. Whichever are true when draw returns are
     * drawn live under the composite on every frame until the next capture.
     */
    public static boolean vignette;
    public static boolean pumpkin;
    public static boolean portal;

    private static C_06196994 target;
    /** Second capture target, composited over {@link #target} when the HUD must draw in a layer above the F3 overlay. Lazily created, only used while layered. */
    private static C_06196994 above;
    private static boolean layered;
    /** Set when caching fails, which disables it for the rest of the session. */
    private static boolean failed;
    /** Forces a recapture on the next cached frame. */
    private static boolean dirty = true;
    /** nanoTime of the last capture. */
    private static long lastCapture;
    /** GUI scale at the last capture, to detect scale changes against. */
    private static int lastScale;
    /** Selected hotbar slot at the last capture. */
    private static int lastSlot = -1;
    /** F3 state at the last capture. */
    private static boolean lastDebug;
    /** Current screen at the last capture, so the HUD redraws when a screen opens or closes. */
    private static C_85740840 lastScreen;
    /** nanoTime of the previous frame. */
    private static long lastFrame;
    /** Exponential moving average of the frame time. */
    private static long avgFrameTime;
    /** GUI the deferred crosshair check and draw run against. */
    private static C_97866173 crosshairGui;
    /**
     * It is cleared at each capture start, so the crosshair is drawn only if the latest capture
     * deferred it again.
     */
    private static DeferredCall<Boolean> crosshair;

    private HudCache() {
    }

    /**
     * Draws the HUD from the cache, recapturing it when something changed or the refresh interval has passed, then composites
     * it over the world. Returns false when the caller should draw the HUD live instead.
     */
    public static boolean render(C_97866173 gui, float tickDelta, Runnable draw) {
        Minecraft minecraft = Minecraft.m_20213497();
        int fps = PolydiumConfig.INSTANCE.hudFps;
        // Each disqualifying condition also sets dirty, so the first cached frame afterwards
        // always recaptures instead of showing a stale image.
        if (failed || fps <= 0 || !C_16155876.m_16091954() || needsLiveHud(minecraft.f_70816363)) {
            dirty = true;
            return false;
        }
        long now = System.nanoTime();
        // Frame time is clamped to two intervals so a single long frame cannot skew the average for long.
        long interval = 1_000_000_000L / fps;
        long frameTime = Math.min(now - lastFrame, 2 * interval);
        lastFrame = now;
        // This is a moving average with weight 1/8. At 60 fps the interval is 16,666,666 ns; an
        // average of 10 ms and an 18 ms frame give 10 + 8/8 = 11 ms. lastFrame starts at 0, so the
        // first frame clamps to two intervals and lifts the average to a quarter interval.
        avgFrameTime += (frameTime - avgFrameTime) / 8;
        if (avgFrameTime >= interval) {
            // Frames already come no faster than the refresh rate, so caching would save no redraws.
            dirty = true;
            return false;
        }
        C_43718703 window = new C_43718703(minecraft);
        try {
            // Cleared transparent so the composite only covers what the HUD drew.
            if (target == null) {
                target = new C_06196994(minecraft.f_31800787, minecraft.f_74192110, true);
                target.m_69154025(0f, 0f, 0f, 0f);
                dirty = true;
            } else if (target.f_30707394 != minecraft.f_31800787 || target.f_78498832 != minecraft.f_74192110) {
                // The target is resized when its stored size no longer matches the client's, and
                // dirty is set because the old contents no longer apply. A failure in creation or
                // resizing disables caching for the session.
                target.m_30370457(minecraft.f_31800787, minecraft.f_74192110);
                dirty = true;
            }
        } catch (RuntimeException e) {
            LogManager.getLogger("Polydium").error("Could not create HUD framebuffer, HUD caching disabled", e);
            failed = true;
            minecraft.m_17688331().m_33031986(true);
            return false;
        }
        // Scale, hotbar slot, F3 state and open screen each force a recapture when they differ
        // from the value stored at the last capture. Those stored values start as 0, -1, false and
        // null.
        if (window.m_51467571() != lastScale) {
            lastScale = window.m_51467571();
            dirty = true;
        }
        if (minecraft.f_28396371.f_29439708.f_13682807 != lastSlot) {
            lastSlot = minecraft.f_28396371.f_29439708.f_13682807;
            dirty = true;
        }
        if (minecraft.f_58088711.f_63869242 != lastDebug) {
            lastDebug = minecraft.f_58088711.f_63869242;
            dirty = true;
        }
        if (minecraft.f_70816363 != lastScreen) {
            lastScreen = minecraft.f_70816363;
            dirty = true;
        }
        long elapsed = now - lastCapture;
        // Captures keep to the interval's cadence unless forced or more than one interval behind.
        if (dirty || elapsed >= interval) {
            // At 60 fps, suppose the last capture was at 0 ms and now is 20 ms: lastCapture moves
            // to 16.7 ms, so the next capture is due at 33.3 ms. If now is 40 ms, two intervals
            // behind, it resets to now instead of catching up. A forced capture also resets to
            // now.
            lastCapture = dirty || elapsed >= 2 * interval ? now : lastCapture + interval;
            dirty = false;
            C_37925375.m_61633217(true, true, true, true);
            target.m_33031986(true);
            C_37925375.m_50954362(0, 0, 0, 0);
            C_37925375.m_36537441(1.0);
            C_37925375.m_10221654(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            // All per-capture deferred state is reset before drawing, so a capture holds only what
            // this draw registers. syncState then reapplies colour and alpha test with opaque
            // forcing active.
            capturing = true;
            portal = false;
            pumpkin = false;
            vignette = false;
            crosshair = null;
            debugOverlay = null;
            debug = null;
            layered = false;
            syncState();
            try {
                draw.run();
            } finally {
                // This runs even if draw throws. It turns forcing off, reapplies the real tracked
                // state, and calls m_33031986 on the client's own target, matching the call that
                // started capture on target.
                capturing = false;
                syncState();
                minecraft.m_17688331().m_33031986(true);
                C_37925375.m_61633217(true, true, true, !minecraft.f_58088711.f_20573908);
            }
        }
        minecraft.f_19113424.m_21822970();
        C_37925375.m_94088189();
        // The vignette, pumpkin and nausea overlays are drawn straight to the screen, under the composited HUD.
        if (vignette) {
            ((Gui) gui).polydium$renderVignette(minecraft.f_28396371.m_95186532(tickDelta), window);
        }
        C_37925375.m_55656894(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        if (pumpkin) {
            ((Gui) gui).polydium$renderPumpkinOverlay(window);
        }
        if (portal) {
            // The nausea time is interpolated between f_52763846 and f_12371388 by tickDelta. For
            // example, 0.2 and 0.6 at tickDelta 0.5 give 0.4; at 0 or below nothing is drawn.
            float portalTime = minecraft.f_28396371.f_52763846 + (minecraft.f_28396371.f_12371388 - minecraft.f_28396371.f_52763846) * tickDelta;
            if (portalTime > 0f) {
                ((Gui) gui).polydium$renderNauseaOverlay(portalTime, window);
            }
        }
        if (crosshair != null) {
            renderCrosshair(minecraft, window);
        }
        // Order matters here. The lower layer is composited first, the F3 overlay is drawn live
        // over it only while F3 is on, and then the above layer covers both.
        composite(window, target);
        if (debugOverlay != null && minecraft.f_58088711.f_63869242) renderDebugOverlay(window);
        if (layered) composite(window, above);
        return true;
    }

    /**
     * Forces a recapture on the next frame instead of reusing the last capture.
     */
    public static void invalidate() {
        // This only sets dirty; the recapture happens on the next render call that takes the
        // cached path.
        dirty = true;
    }

    /**
     * Whether this screen needs the HUD drawn live. OneConfig screens are matched by package prefix so no OneConfig type is referenced.
     */
    private static boolean needsLiveHud(C_85740840 screen) {
        return screen != null && screen.getClass().getName().startsWith("org.melmevik.oneconfig.");
    }

    /**
     * Defers the crosshair so it is drawn live each frame instead of captured. Returns false if it could not be deferred, which disables caching.
     */
    public static boolean deferCrosshair(C_97866173 gui, Operation<Boolean> hasCrosshair) {
        try {
            // A failure sets failed, after which render returns false on every later frame, and
            // crosshairGui is left unchanged.
            crosshair = new DeferredCall<>(hasCrosshair);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogManager.getLogger("Polydium").error("Could not defer crosshair, HUD caching disabled", e);
            failed = true;
            return false;
        }
        crosshairGui = gui;
        return true;
    }

    /** The F3 overlay reached during the last capture, for {@link #renderDebugOverlay} to draw live between the two layers. */
    private static C_53551716 debugOverlay;
    private static DeferredCall<Void> debug;

    /**
     * Switches the rest of the capture into the layer above the debug overlay.
     */
    public static void debugOverlayReached(C_53551716 overlay) {
        // This is called mid-capture. From here on captureFramebuffer returns above, so everything
        // drawn after the overlay lands in the upper layer, which is created and resized the same
        // way as target.
        debugOverlay = overlay;
        Minecraft minecraft = Minecraft.m_20213497();
        try {
            if (above == null) {
                above = new C_06196994(minecraft.f_31800787, minecraft.f_74192110, true);
                above.m_69154025(0f, 0f, 0f, 0f);
            } else if (above.f_30707394 != minecraft.f_31800787 || above.f_78498832 != minecraft.f_74192110) {
                above.m_30370457(minecraft.f_31800787, minecraft.f_74192110);
            }
        } catch (RuntimeException e) {
            LogManager.getLogger("Polydium").error("Could not create HUD framebuffer, HUD caching disabled", e);
            failed = true;
            // On failure the rest of this capture continues into target, because layered stays
            // false.
            target.m_33031986(true);
            return;
        }
        layered = true;
        above.m_33031986(true);
        C_37925375.m_50954362(0, 0, 0, 0);
        C_37925375.m_36537441(1.0);
        C_37925375.m_10221654(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Defers the vanilla debug overlay draw so it runs live each frame. Returns whether it was deferred.
     */
    public static boolean deferDebugOverlay(Operation<Void> render) {
        try {
            // debug is cleared at each capture start. If no capture calls this, renderDebugOverlay
            // hands the overlay to ComposeDebugOverlay instead.
            debug = new DeferredCall<>(render);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogManager.getLogger("Polydium").error("Could not defer debug overlay, HUD caching disabled", e);
            failed = true;
            return false;
        }
    }

    /**
     * Draws the debug overlay live, or hands it to PolyCompose when no vanilla draw was deferred.
     */
    private static void renderDebugOverlay(C_43718703 window) {
        if (debug == null) {
            ComposeDebugOverlay.defer(debugOverlay);
            return;
        }
        C_37925375.m_55656894(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        C_37925375.m_64365553(1f, 1f, 1f, 1f);
        debug.call(debugOverlay, window);
    }

    /**
     * Draws the deferred crosshair straight to the screen with vanilla's inverting blend.
     */
    private static void renderCrosshair(Minecraft minecraft, C_43718703 window) {
        crosshairState(minecraft);
        // The deferred check runs against the GUI stored with it, after crosshairState, and the
        // icon is drawn only when the check returns true.
        if (crosshair.call(crosshairGui)) {
            C_37925375.m_55656894(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ONE_MINUS_SRC_COLOR, GL11.GL_ONE, GL11.GL_ZERO);
            C_37925375.m_65692258();
            crosshairGui.m_66359748(window.m_39119333() / 2 - 7, window.m_16103615() / 2 - 7, 0, 0, 16, 16);
        }
    }

    /**
     * Sets up vanilla's crosshair render state.
     */
    private static void crosshairState(Minecraft minecraft) {
        C_37925375.m_64365553(1f, 1f, 1f, 1f);
        C_37925375.m_33736929();
        minecraft.m_65924382().m_69671809(C_29058632.f_01232700);
        C_37925375.m_04437956();
        C_37925375.m_94088189();
        C_37925375.m_55656894(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        C_37925375.m_65692258();
        C_37925375.m_65380947(GL11.GL_GREATER, 0.1f);
    }

    /**
     * Re-applies the tracked colour and alpha test to GL, with alpha forced opaque while capturing unblended draws.
     */
    public static void syncState() {
        C_37925375.C_48733410 color = C_37925375.f_82897829;
        // When the red component is negative, glColor4f is skipped and the GL colour is left
        // unchanged, but the alpha test is still synced.
        if (color.f_50730622 >= 0f) {
            GL11.glColor4f(color.f_50730622, color.f_19852135, color.f_24032310, capturedAlpha(color.f_38592913));
        }
        syncAlphaFunc();
    }

    /**
     * Re-applies the tracked alpha test function with the captured reference.
     */
    public static void syncAlphaFunc() {
        C_37925375.C_33848873 test = C_37925375.f_09774559;
        GL11.glAlphaFunc(test.f_68031712, capturedAlphaRef(test.f_64542369));
    }

    /**
     * The colour alpha to apply: 1 while capturing with blending off, otherwise unchanged.
     */
    public static float capturedAlpha(float alpha) {
        return forcingOpaque() ? 1.0f : alpha;
    }

    /**
     * While alpha is forced opaque, scales a GREATER alpha-test reference by the real colour alpha so the test rejects what it
     * would have rejected without forcing.
     */
    public static float capturedAlphaRef(float ref) {
        float alpha = C_37925375.f_82897829.f_38592913;
        // For example, ref 0.1 and a real alpha of 0.5 give 0.2, and a texel of alpha a then
        // passes a*1 > 0.2 exactly when a*0.5 > 0.1. A real alpha of 0 returns 1, which nothing
        // passes under GREATER. An alpha below 0 or at least 1 keeps ref.
        if (forcingOpaque() && C_37925375.f_09774559.f_68031712 == GL11.GL_GREATER && !(alpha < 0f) && !(alpha >= 1f)) {
            return alpha == 0f ? 1.0f : ref / alpha;
        }
        return ref;
    }

    private static boolean forcingOpaque() {
        // Forcing applies only while capturing and only while the tracked f_11171919 flag is
        // false.
        return capturing && !C_37925375.f_11171919.f_71274619.f_52913165;
    }

    /**
     * The framebuffer the HUD is currently being captured into.
     */
    public static int captureFramebuffer() {
        // The choice follows layered, which debugOverlayReached sets and each capture start
        // clears.
        return layered ? above.f_51909452 : target.f_51909452;
    }

    /**
     * Draws the layer over the screen as a full-screen quad with premultiplied alpha blending, then restores the usual GUI state.
     */
    private static void composite(C_43718703 window, C_06196994 layer) {
        C_37925375.m_34926523();
        C_37925375.m_21251773();
        C_37925375.m_94091499(false);
        C_37925375.m_33736929();
        C_37925375.m_94088189();
        // Source colour is added unscaled and the screen is scaled by one minus the layer's alpha,
        // so texels cleared to transparent leave the screen unchanged.
        C_37925375.m_55656894(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        C_37925375.m_64365553(1f, 1f, 1f, 1f);
        layer.m_69513026();
        double width = window.m_31221441();
        double height = window.m_98453558();
        C_96603444 tesselator = C_96603444.m_23865043();
        C_93396801 buffer = tesselator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_42968381);
        // Texture v is 0 at the bottom edge (y = height) and 1 at y = 0, so the capture's v origin
        // maps to the bottom of the screen.
        buffer.m_07150154(0.0, height, 0.0).m_37170459(0.0, 0.0).m_27858740();
        buffer.m_07150154(width, height, 0.0).m_37170459(1.0, 0.0).m_27858740();
        buffer.m_07150154(width, 0.0, 0.0).m_37170459(1.0, 1.0).m_27858740();
        buffer.m_07150154(0.0, 0.0, 0.0).m_37170459(0.0, 1.0).m_27858740();
        tesselator.m_70070273();
        layer.m_45321787();
        // The state changes made before the draw are undone here, ending with standard alpha
        // blending for later GUI drawing.
        C_37925375.m_94091499(true);
        C_37925375.m_62426402();
        C_37925375.m_55656894(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        C_37925375.m_04437956();
        C_37925375.m_65692258();
    }
}
