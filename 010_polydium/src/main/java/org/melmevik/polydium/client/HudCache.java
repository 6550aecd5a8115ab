/*
 * Caches the HUD in an off-screen framebuffer. Each frame render decides whether to use the cache
 * at all. When the cache is dirty or the capture interval has passed, it runs the caller's draw
 * callback into the framebuffer. It then draws the vignette, pumpkin, nausea and crosshair
 * overlays live and composites the framebuffer over the screen. While capturing is true, the
 * public overlay flags and deferCrosshair record what the draw requested, and syncState,
 * capturedAlpha and capturedAlphaRef adjust colour alpha and the alpha test so unblended draws
 * land opaque in the framebuffer. A change of framebuffer size, window.m_51467571, slot or screen,
 * or a call to invalidate, forces a recapture.
 */
package org.melmevik.polydium.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_90362304;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_96603444;
import net.minecraft.unmapped.C_97866173;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.opengl.GL11;
import org.melmevik.polydium.PolydiumConfig;

/**
 * Renders the HUD into a framebuffer at up to {@code hudFps} captures a
 * second and composites the cached result over every frame. The vignette,
 * pumpkin and nausea overlays and the crosshair requested during a capture
 * are drawn live each frame.
 */
public final class HudCache {
    // True exactly while elements are being drawn into the cache.
    public static boolean capturing;

    // Overlays requested during the last capture, drawn live every frame.
    public static boolean vignette;
    public static boolean pumpkin;
    public static boolean portal;

    /**
     * Created on the first cached frame and resized when the window size changes.
     */
    private static C_06196994 target;
    /**
     * Only ever set, never cleared in this class, so once a framebuffer or crosshair failure
     * occurs caching stays off.
     */
    private static boolean failed;
    private static boolean dirty = true;
    private static long lastCapture;
    private static int lastScale;
    private static int lastSlot = -1;
    private static C_85740840 lastScreen;
    private static long lastFrame;
    /**
     * Moving average of frame time in nanoseconds; each frame moves it by an eighth of the
     * difference.
     */
    private static long avgFrameTime;

    private static C_97866173 crosshairGui;
    private static DeferredCall<Boolean> crosshair;

    private HudCache() {
    }

    /** The overlays the cache draws live, implemented on the in-game GUI. */
    public interface Gui {
        void polydium$renderVignette(float brightness, C_43718703 window);

        void polydium$renderPumpkinOverlay(C_43718703 window);

        void polydium$renderNauseaOverlay(float time, C_43718703 window);
    }

    /** Returns false for the frame the cache declines, so the caller draws the elements itself. */
    public static boolean render(C_97866173 gui, float tickDelta, Runnable draw) {
        Minecraft minecraft = Minecraft.m_20213497();
        int fps = PolydiumConfig.INSTANCE.hudFps;
        // An hudFps of zero or below turns caching off, which also keeps the division below from
        // dividing by zero.
        if (failed || fps <= 0 || !C_16155876.m_16091954()
            || needsLiveHud(minecraft.f_70816363)) {
            // The cache misses whatever is drawn live, so the next cached frame recaptures.
            dirty = true;
            return false;
        }

        long now = System.nanoTime();
        // Example: hudFps 60 gives 1,000,000,000 / 60 = 16,666,666 ns between captures.
        long interval = 1_000_000_000L / fps;

        // Smoothed frame time, with a single long frame clamped to two intervals.
        long frameTime = Math.min(now - lastFrame, 2 * interval);
        lastFrame = now;
        // Example: an average of 8 ms and a new 16 ms frame give 8 + (16 - 8) / 8 = 9 ms; on the
        // very first frame lastFrame is 0, so the clamp to two intervals caps the huge gap.
        avgFrameTime += (frameTime - avgFrameTime) / 8;

        // Example: at hudFps 60 a game running at 20 fps averages about 50 ms a frame, past the
        // 16.7 ms interval, so caching would recapture every frame anyway.
        if (avgFrameTime >= interval) {
            // Frames are no faster than the capture rate, so the HUD is drawn live.
            dirty = true;
            return false;
        }

        C_43718703 window = new C_43718703(minecraft);
        try {
            if (target == null) {
                // Sized from minecraft.f_31800787 and f_74192110, the same values compared on
                // later frames to detect a resize.
                target = new C_06196994(minecraft.f_31800787, minecraft.f_74192110, true);
                target.m_69154025(0.0f, 0.0f, 0.0f, 0.0f);
                dirty = true;
            } else if (target.f_30707394 != minecraft.f_31800787 || target.f_78498832 != minecraft.f_74192110) {
                target.m_30370457(minecraft.f_31800787, minecraft.f_74192110);
                dirty = true;
            }
        } catch (RuntimeException e) {
            LogManager.getLogger("Polydium").error("Could not create HUD framebuffer, HUD caching disabled", e);
            failed = true;
            // Leave the main framebuffer bound for the live path.
            minecraft.m_17688331().m_33031986(true);
            return false;
        }
        // Each change since the previous cached frame marks the cache dirty, so the capture below
        // runs this frame.
        if (window.m_51467571() != lastScale) {
            lastScale = window.m_51467571();
            dirty = true;
        }
        int slot = minecraft.f_28396371.f_29439708.f_13682807;
        if (slot != lastSlot) {
            lastSlot = slot;
            dirty = true;
        }
        if (minecraft.f_70816363 != lastScreen) {
            lastScreen = minecraft.f_70816363;
            dirty = true;
        }

        long elapsed = now - lastCapture;
        if (dirty || elapsed >= interval) {
            // Stay on the capture grid unless the cache is dirty or the grid fell a whole interval behind.
            lastCapture = dirty || elapsed >= 2 * interval ? now : lastCapture + interval;
            dirty = false;
            C_37925375.m_61633217(true, true, true, true);
            target.m_33031986(true);
            C_37925375.m_50954362(0.0f, 0.0f, 0.0f, 0.0f);
            C_37925375.m_36537441(1.0);
            // Colour and depth buffers.
            C_37925375.m_10221654(16640);
            // The overlay flags and deferred crosshair are cleared before draw runs, so only
            // requests made during this capture survive; syncState then pushes colour and alpha
            // test with the capture adjustments.
            capturing = true;
            portal = false;
            pumpkin = false;
            vignette = false;
            crosshair = null;
            syncState();
            try {
                draw.run();
            } finally {
                // Runs even if draw throws, so capturing is cleared, the unadjusted colour and
                // alpha test are pushed again and the main framebuffer is rebound.
                capturing = false;
                syncState();
                minecraft.m_17688331().m_33031986(true);
                C_37925375.m_61633217(true, true, true, !minecraft.f_58088711.f_20573908);
            }
        }

        minecraft.f_19113424.m_21822970();

        C_37925375.m_94088189();
        // The overlays use the flags from the latest capture but are drawn every frame, since they
        // take per-frame values such as tickDelta.
        if (vignette) {
            ((Gui) gui).polydium$renderVignette(minecraft.f_28396371.m_95186532(tickDelta), window);
        }

        C_37925375.m_55656894(770, 771, 1, 0);

        if (pumpkin) {
            ((Gui) gui).polydium$renderPumpkinOverlay(window);
        }
        if (portal) {
            // Interpolated by tickDelta: a previous value of 0.2 and a current one of 0.6 at
            // tickDelta 0.5 give 0.4.
            float portalTime = minecraft.f_28396371.f_52763846
                + (minecraft.f_28396371.f_12371388 - minecraft.f_28396371.f_52763846) * tickDelta;
            if (portalTime > 0.0f) {
                ((Gui) gui).polydium$renderNauseaOverlay(portalTime, window);
            }
        }

        // Non-null only when deferCrosshair succeeded during the latest capture.
        if (crosshair != null) {
            renderCrosshair(minecraft, window);
        }

        // Composited last, so the cached HUD is drawn over the live overlays.
        composite(window);
        return true;
    }

    /** Forces the next frame to recapture. */
    public static void invalidate() {
        dirty = true;
    }

    private static boolean needsLiveHud(C_85740840 screen) {
        // OneConfig's screens are drawn with a live HUD.
        return screen != null && ((Object) screen).getClass().getName().startsWith("org.melmevik.oneconfig.");
    }

    /**
     * Keeps the crosshair check to be run live after the capture. Returns
     * false and disables caching when its captured refs cannot be collected.
     */
    public static boolean deferCrosshair(C_97866173 gui, Operation<Boolean> hasCrosshair) {
        try {
            // The constructor throws when the refs cannot be collected; failed then makes render
            // decline every later frame.
            crosshair = new DeferredCall<>(hasCrosshair);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogManager.getLogger("Polydium").error("Could not defer crosshair, HUD caching disabled", e);
            failed = true;
            return false;
        }
        crosshairGui = gui;
        return true;
    }

    private static void renderCrosshair(Minecraft minecraft, C_43718703 window) {
        crosshairState(minecraft);
        // Runs the captured check now, outside the capture, with the GUI stored by deferCrosshair
        // as its argument; the crosshair is drawn only when it returns true.
        if (crosshair.call(crosshairGui)) {
            // Inverts the colour beneath the crosshair.
            C_37925375.m_55656894(775, 769, 1, 0);
            C_37925375.m_65692258();
            crosshairGui.m_66359748(window.m_39119333() / 2 - 7, window.m_16103615() / 2 - 7, 0, 0, 16, 16);
        }
    }

    // Resets the state the crosshair draw relies on.
    private static void crosshairState(Minecraft minecraft) {
        C_37925375.m_64365553(1.0f, 1.0f, 1.0f, 1.0f);
        C_37925375.m_33736929();
        minecraft.m_65924382().m_69671809(C_29058632.f_01232700);
        C_37925375.m_04437956();
        C_37925375.m_94088189();
        C_37925375.m_55656894(770, 771, 1, 0);
        C_37925375.m_65692258();
        C_37925375.m_65380947(516, 0.1f);
    }

    /**
     * Pushes the tracked colour and alpha test to GL, adjusted for the
     * capture while one is running.
     */
    public static void syncState() {
        C_37925375.C_48733410 color = C_37925375.f_82897829;
        // The colour is pushed only when its red component is non-negative, while the alpha test
        // is always pushed.
        if (color.f_50730622 >= 0.0f) {
            GL11.glColor4f(color.f_50730622, color.f_19852135, color.f_24032310, capturedAlpha(color.f_38592913));
        }
        syncAlphaFunc();
    }

    public static void syncAlphaFunc() {
        C_37925375.C_33848873 test = C_37925375.f_09774559;
        GL11.glAlphaFunc(test.f_68031712, capturedAlphaRef(test.f_64542369));
    }

    /** Alpha forced to one while capturing with blending disabled, so unblended draws land opaque in the cache. */
    public static float capturedAlpha(float alpha) {
        return forcingOpaque() ? 1.0f : alpha;
    }

    /**
     * Scales a GREATER alpha-test reference by the tracked alpha while that
     * alpha is forced to one, so the same fragments keep passing the test.
     */
    public static float capturedAlphaRef(float ref) {
        float alpha = C_37925375.f_82897829.f_38592913;
        // 516 is GL_GREATER. Example: tracked alpha 0.5 and reference 0.1 give 0.1 / 0.5 = 0.2,
        // because a texel passing tex * 0.5 > 0.1 is one with tex > 0.2 once alpha is forced to
        // one. A tracked alpha of 0 gives 1.0, which nothing can exceed, just as nothing passed
        // before.
        if (forcingOpaque() && C_37925375.f_09774559.f_68031712 == 516
            && !(alpha < 0.0f) && !(alpha >= 1.0f)) {
            return alpha == 0.0f ? 1.0f : ref / alpha;
        }
        return ref;
    }

    private static boolean forcingOpaque() {
        return capturing && !C_37925375.f_11171919.f_71274619.f_52913165;
    }

    public static int captureFramebuffer() {
        // Only valid after render has created the framebuffer; before that target is null and this
        // throws NullPointerException.
        return target.f_51909452;
    }

    // Draws the cached HUD over the frame with premultiplied alpha, then restores the usual GUI state.
    private static void composite(C_43718703 window) {
        C_37925375.m_34926523();
        C_37925375.m_21251773();
        C_37925375.m_94091499(false);
        C_37925375.m_33736929();
        C_37925375.m_94088189();
        // Blend factors 1 and 771 are GL_ONE and GL_ONE_MINUS_SRC_ALPHA for colour and alpha
        // alike, the premultiplied-alpha blend.
        C_37925375.m_55656894(1, 771, 1, 771);
        C_37925375.m_64365553(1.0f, 1.0f, 1.0f, 1.0f);

        target.m_69513026();

        double width = window.m_31221441();
        double height = window.m_98453558();
        C_96603444 tesselator = C_96603444.m_23865043();
        C_93396801 buffer = tesselator.m_74061400();
        // Mode 7 is GL_QUADS. v is 0 at the bottom edge (y = height) and 1 at the top, which flips
        // the framebuffer's bottom-up rows into the GUI's top-down coordinates.
        buffer.m_90389466(7, C_90362304.f_42968381);
        buffer.m_07150154(0, height, 0).m_37170459(0, 0).m_27858740();
        buffer.m_07150154(width, height, 0).m_37170459(1, 0).m_27858740();
        buffer.m_07150154(width, 0, 0).m_37170459(1, 1).m_27858740();
        buffer.m_07150154(0, 0, 0).m_37170459(0, 1).m_27858740();
        tesselator.m_70070273();

        target.m_45321787();

        C_37925375.m_94091499(true);
        C_37925375.m_62426402();
        // Back to GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA for colour and GL_ONE, GL_ZERO for alpha.
        C_37925375.m_55656894(770, 771, 1, 0);
        C_37925375.m_04437956();
        C_37925375.m_65692258();
    }
}
