/*
 * Keeps Cubes Without Borders' fullscreen configuration, reached only through reflection, in step
 * with the vanilla options. When the options load, applyOptions reads the exclusiveFullscreen:
 * line from the file, maps it onto CWB's preferred mode, and sets CWB's current mode to that
 * preferred mode or to OFF. It also records the loaded fullscreen flag as pending. During a save,
 * exclusive() and pendingFullscreen() supply values to write in place of the live options. The
 * pending value stays in use until onOverlayClosed clears it. init resolves every handle once; a
 * failure logs a warning and disables all later calls.
 */
package org.melmevik.polydium.compat;

import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

@SuppressWarnings("unchecked")
public final class CwbFullscreenSync {

    public static final String EXCLUSIVE_KEY = "exclusiveFullscreen:";

    private static final Logger LOGGER = LogUtils.getLogger();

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
     * Null before applyOptions runs, or when the options file has no exclusiveFullscreen: line.
     */
    private static Boolean startupExclusive;

    /**
     * The fullscreen flag as loaded from the options file. It stays non-null until the first
     * overlay is closed, and while it is non-null it replaces the live fullscreen value when
     * options are saved.
     */
    private static Boolean pendingFullscreen;

    private CwbFullscreenSync() {
    }

    /**
     * A non-null config means every handle was already resolved. Enum constants are stored so
     * later checks can compare modes by reference.
     */
    private static boolean init() {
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
            windowPreferred = Window.class.getDeclaredField("preferredFullscreenMode");
            windowPreferred.setAccessible(true);
            off = Enum.valueOf((Class<Enum>) modeClass, "OFF");
            exclusive = Enum.valueOf((Class<Enum>) modeClass, "EXCLUSIVE");
            borderless = Enum.valueOf((Class<Enum>) modeClass, "BORDERLESS");
            return true;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * Clearing config makes init fall through to the broken check, so every later caller returns
     * early instead of using handles that may be half-resolved.
     */
    private static void fail(Throwable t) {
        broken = true;
        config = null;
        LOGGER.warn("Polydium could not sync fullscreen settings with Cubes Without Borders", t);
    }

    /**
     * Examples: with exclusiveFullscreen:true, preferred becomes EXCLUSIVE. With false, a
     * preferred EXCLUSIVE is downgraded to BORDERLESS and any other mode is kept. With the line
     * absent, preferred is left untouched. The current mode then becomes preferred when fullscreen
     * is true, or OFF otherwise, and it is written only when it differs.
     */
    public static void applyOptions(Path optionsFile, boolean fullscreen) {
        if (!Files.isRegularFile(optionsFile) || !init()) return;
        try {
            startupExclusive = readExclusive(optionsFile);
            Object preferred = getPreferred.invoke(config);
            if (startupExclusive != null) {
                if (startupExclusive) preferred = exclusive;
                else if (preferred == exclusive) preferred = borderless;
                setPreferred.invoke(config, preferred);
            }
            Object mode = fullscreen ? preferred : off;
            if (getMode.invoke(config) != mode) setMode.invoke(config, mode);
            pendingFullscreen = fullscreen;
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static Boolean pendingFullscreen() {
        return pendingFullscreen;
    }

    public static void onOverlayClosed() {
        pendingFullscreen = null;
    }

    /**
     * Returns null when the CWB handles are unavailable, and startupExclusive before a window
     * exists. Otherwise it prefers the window's own preferred mode and falls back to the config's
     * when that field is null.
     */
    public static Boolean exclusive() {
        if (!init()) return null;
        Window window = Minecraft.getInstance() != null ? Minecraft.getInstance().getWindow() : null;
        if (window == null) return startupExclusive;
        try {
            Object preferred = windowPreferred.get(window);
            if (preferred == null) preferred = getPreferred.invoke(config);
            return preferred == exclusive;
        } catch (Throwable t) {
            fail(t);
            return null;
        }
    }

    /**
     * The first line starting with the key decides: a trimmed value of exactly "true" gives true
     * and any other value gives false. It returns null when no line matches.
     */
    private static Boolean readExclusive(Path optionsFile) throws IOException {
        for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
            if (line.startsWith(EXCLUSIVE_KEY)) return "true".equals(line.substring(EXCLUSIVE_KEY.length()).trim());
        }
        return null;
    }
}
