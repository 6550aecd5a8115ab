/*
 * Keeps the options file's exclusive-fullscreen choice and the Cubes Without Borders fullscreen
 * mode in step, reaching that mod's config and enum only by reflection. init resolves every handle
 * once and caches it. Any reflective failure goes through fail and sets broken, after which every
 * entry point returns with no effect or returns null. applyOptions runs before the window exists
 * and records the startup choice, which exclusive falls back to until a window is available.
 */
package org.melmevik.polydium.compat;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.slf4j.Logger;

public final class CwbFullscreenSync {
    public static final String EXCLUSIVE_KEY = "exclusiveFullscreen:";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Once set, init never retries, so a missing or changed mod costs one warning rather than one
     * per call.
     */
    private static boolean broken;

    private static Object config;
    private static Method getMode;
    private static Method setMode;
    private static Method getPreferred;
    private static Method setPreferred;
    private static Field windowPreferred;
    private static Object off;
    private static Object exclusive;
    private static Object borderless;

    /**
     * Null when the options file had no exclusive key, in which case the mod's own preference is
     * left as is.
     */
    private static Boolean startupExclusive;
    /**
     * Holds the fullscreen flag given to applyOptions until onOverlayClosed resets it to null.
     */
    private static Boolean pendingFullscreen;

    private CwbFullscreenSync() {
    }

    private static boolean init() {
        // A non-null config marks a finished init, which is why fail sets it back to null.
        if (config != null) return true;
        if (broken) return false;
        try {
            Class<?> modeClass = Class.forName("dev.kirant.cwb.FullscreenMode");
            Class<?> configClass = Class.forName("dev.kirant.cwb.CWBConfig");
            config = Class.forName("dev.kirant.cwb.CWB").getField("CONFIG").get(null);
            getMode = configClass.getMethod("getFullscreenMode");
            setMode = configClass.getMethod("setFullscreenMode", modeClass);
            getPreferred = configClass.getMethod("getPreferredFullscreenMode");
            setPreferred = configClass.getMethod("setPreferredFullscreenMode", modeClass);
            windowPreferred = class_1041.class.getDeclaredField("preferredFullscreenMode");
            windowPreferred.setAccessible(true);
            // Enum constants are singletons, so later code can compare against these cached values
            // with ==.
            off = Enum.valueOf((Class) modeClass, "OFF");
            exclusive = Enum.valueOf((Class) modeClass, "EXCLUSIVE");
            borderless = Enum.valueOf((Class) modeClass, "BORDERLESS");
            return true;
        } catch (Throwable failure) {
            fail(failure);
            return false;
        }
    }

    private static void fail(Throwable failure) {
        broken = true;
        config = null;
        LOGGER.warn("Polydium could not sync fullscreen settings with Cubes Without Borders", failure);
    }

    // Carries the options file's exclusive fullscreen choice over to the CWB config before the window opens.
    public static void applyOptions(Path optionsFile, boolean fullscreen) {
        if (!Files.isRegularFile(optionsFile) || !init()) return;
        try {
            startupExclusive = readExclusive(optionsFile);
            Object preferred = getPreferred.invoke(config);
            if (startupExclusive != null) {
                // Example: a key of false while the mod prefers EXCLUSIVE stores BORDERLESS; a key
                // of false with BORDERLESS preferred keeps BORDERLESS.
                if (startupExclusive) preferred = exclusive;
                else if (preferred == exclusive) preferred = borderless;
                setPreferred.invoke(config, preferred);
            }
            // Windowed startup forces the mode to OFF; fullscreen startup uses the preference just
            // settled.
            Object mode = fullscreen ? preferred : off;
            // The setter is called only when the mode actually differs.
            if (getMode.invoke(config) != mode) setMode.invoke(config, mode);
            pendingFullscreen = fullscreen;
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    public static Boolean pendingFullscreen() {
        return pendingFullscreen;
    }

    public static void onOverlayClosed() {
        pendingFullscreen = null;
    }

    public static Boolean exclusive() {
        if (!init()) return null;
        class_1041 window = class_310.method_1551() != null ? class_310.method_1551().method_22683() : null;
        // With no window yet, the answer comes from the options file read at startup, or null if
        // it had no key.
        if (window == null) return startupExclusive;
        try {
            Object preferred = windowPreferred.get(window);
            // A window preference that has not been set yet falls back to the mod's configured
            // preference.
            if (preferred == null) preferred = getPreferred.invoke(config);
            return preferred == exclusive;
        } catch (Throwable failure) {
            fail(failure);
            return null;
        }
    }

    private static Boolean readExclusive(Path optionsFile) throws IOException {
        for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
            // The first matching line wins, and any value other than true after trimming counts as
            // false, so "exclusiveFullscreen: true" gives true.
            if (line.startsWith(EXCLUSIVE_KEY))
                return "true".equals(line.substring(EXCLUSIVE_KEY.length()).trim());
        }
        return null;
    }
}
