/*
 * Keeps small plain-text files in the game directory's polydium folder that record the chosen
 * graphics API and the state of an automatic Vulkan switch. It also reads options.txt to decide
 * once per launch whether Vulkan stays on. vulkanAtStartup ties these together. It reads
 * graphics-api, then looks for an unfinished start in options.txt, or in a modpack's shipped copy
 * found through packOptions and firstCopied. On such a failure it writes the failed marker and
 * resets the API to default. File errors are swallowed throughout and mapped to fallback values.
 */
package org.melmevik.polydium.early;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.LoggerFactory;

/**
 * Implements LanguageAdapter, but create always throws; every other member is static.
 */
public final class EarlyVulkan implements LanguageAdapter {

    private static final String KEY = "preferredGraphicsBackend:";
    private static final String MIXIN = "org.melmevik.polydium.mixin.client.perf.vulkan.MixinAutoVulkan";
    public static final int BACKEND_FIX_VERSION = 4892;
    /** Discrete Arc models. */
    private static final Pattern DISCRETE_ARC = Pattern.compile("arc (pro )?(a\\d{2,3}|b[5-9]\\d{1,2})");
    /**
     * Matched with find on the normalised name, so a hit anywhere counts; a bare "rx vega"
     * qualifies only when followed by 56 or 64 or when it ends the name.
     */
    private static final Pattern DISCRETE_RADEON = Pattern.compile(
        "radeont? rx(?! ?vega)|radeont? rx vega( 56| 64|$)|radeon vii|vega frontier|radeon (ai )?pro (wx? ?\\d{4}|r\\d{4})"
    );
    /**
     * Cached result of vulkanAtStartup: null until the first call, then fixed for the rest of the
     * launch even if graphics-api changes later.
     */
    private static Boolean vulkanAtStartup;

    private static Path marker() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("auto-vulkan");
    }

    /**
     * Returns the marker's raw text, or null when it cannot be read, for example when it does not
     * exist; callers tell the states apart by exact string.
     */
    private static String markerState() {
        try {
            return Files.readString(marker());
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * True for any readable marker except "no": an empty, "checked" or "failed" marker all count
     * as switched, while a missing file does not.
     */
    public static boolean switched() {
        String state = markerState();
        return state != null && !state.equals("no");
    }

    /**
     * Only an empty marker file means the switch is still pending; "checked" or a missing file
     * both give false.
     */
    public static boolean switchPending() {
        return "".equals(markerState());
    }

    public static boolean failed() {
        return "failed".equals(markerState());
    }

    /** Marks the auto-switch as checked. */
    public static void finishSwitch() {
        // Unlike markFailed and setGraphicsApi, this does not create the polydium folder first, so
        // with no folder the write fails and is ignored.
        try {
            Files.writeString(marker(), "checked");
        } catch (IOException ignored) {
        }
    }

    public static void markFailed(String reason) {
        LoggerFactory.getLogger("polydium/vulkan").warn("Resetting graphics API to Default: {}", reason);
        try {
            Files.createDirectories(marker().getParent());
            Files.writeString(marker(), "failed");
        } catch (IOException ignored) {
        }
    }

    private static Path graphicsApiFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("graphics-api");
    }

    public static String graphicsApi() {
        try {
            // Whitespace such as a trailing newline is stripped before callers compare; a missing
            // or unreadable file reads as "default".
            return Files.readString(graphicsApiFile()).strip();
        } catch (IOException ignored) {
            return "default";
        }
    }

    public static void setGraphicsApi(String api) {
        try {
            Files.createDirectories(graphicsApiFile().getParent());
            Files.writeString(graphicsApiFile(), api);
        } catch (IOException ignored) {
            // When the write fails, the marker is left untouched.
            return;
        }
        // Reselecting Vulkan clears a recorded failure by settling the marker to "checked".
        if ("vulkan".equals(api) && failed()) finishSwitch();
    }

    /** Whether any frame in the cause chain (up to 32 causes deep) belongs to rendering code. */
    public static boolean renderCrash(Throwable t) {
        // Walks at most 32 throwables along getCause, which also ends a cyclic chain; matching is
        // by lowercase substring of class names, so any class containing vulkan, blaze3d or
        // renderpearl counts.
        for (int depth = 0; t != null && depth < 32; t = t.getCause(), depth++) {
            for (StackTraceElement frame : t.getStackTrace()) {
                String cls = frame.getClassName().toLowerCase(Locale.ROOT);
                if (cls.contains("vulkan") || cls.contains("blaze3d") || cls.contains("renderpearl")) return true;
            }
        }
        return false;
    }

    /** Rewrites {@code startedCleanly:false} to {@code startedCleanly:true} in options.txt. */
    public static void markStartClean() {
        try {
            Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            List<String> lines = Files.readAllLines(options);
            // Only the first exact matching line is changed; a file without it, or any read or
            // write error, leaves options.txt as it was.
            int index = lines.indexOf("startedCleanly:false");
            if (index < 0) return;
            lines.set(index, "startedCleanly:true");
            Files.write(options, lines);
        } catch (Throwable ignored) {
        }
    }

    /** Whether Vulkan is active for this launch; resolved once. */
    public static boolean vulkanAtStartup() {
        if (vulkanAtStartup == null) {
            boolean vulkan = "vulkan".equals(EarlyVulkan.graphicsApi());
            boolean unclean = false;
            boolean startFailed = false;
            try {
                Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
                boolean exists = Files.exists(options);
                // With no options.txt the pack's copy is checked instead, so a pack shipping
                // startedCleanly:false still turns Vulkan off for this launch without counting as
                // a failure.
                List<String> lines = exists ? Files.readAllLines(options) : packOptions();
                unclean = lines.contains("startedCleanly:false");
                // An options.txt identical to the pack's shipped copy is not counted as a failed start.
                startFailed = unclean && exists && !lines.equals(EarlyVulkan.packOptions());
            } catch (IOException ignored) {
            }

            // Example: graphics-api says vulkan and an edited options.txt still has
            // startedCleanly:false; the marker becomes "failed", graphics-api becomes "default",
            // and this launch returns false. Writing "default" never triggers finishSwitch.
            if (vulkan && startFailed) {
                markFailed("last game startup did not finish");
                EarlyVulkan.setGraphicsApi("default");
            }

            // An IOException leaves unclean false, so the result then rests on graphics-api alone.
            vulkanAtStartup = vulkan && !unclean;
        }
        return vulkanAtStartup;
    }

    private static List<String> modIds() {
        List<String> ids = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ids.add(mod.getMetadata().getId());
            // Provided aliases are added too, so a mod that provides yosbr is matched like yosbr
            // itself.
            ids.addAll(mod.getMetadata().getProvides());
        }
        return ids;
    }

    /** The first existing copy of {@code file} kept by a known config-copying mod, or null. */
    public static Path firstCopied(Path configDir, List<String> modIds, String file) {
        // The order of modIds decides which copy wins when several exist; ids other than yosbr and
        // config_manager are skipped.
        for (String id : modIds) {
            Path copied = switch (id) {
                case "yosbr" -> configDir.resolve("yosbr").resolve(file);
                case "config_manager" -> configDir.resolve("modpack_defaults").resolve(file);
                default -> null;
            };
            if (copied != null && Files.exists(copied)) return copied;
        }
        return null;
    }

    // The options.txt lines a modpack ships, or an empty list.
    private static List<String> packOptions() throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        Path copied = firstCopied(loader.getConfigDir(), modIds(), "options.txt");
        if (copied != null) return Files.readAllLines(copied);
        // Sources are tried in order: a copy kept by yosbr or config_manager, then defaultoptions'
        // extra/options.txt, then its options.txt with key_ lines removed.
        if (!loader.isModLoaded("defaultoptions")) return List.of();
        Path defaults = loader.getConfigDir().resolve("defaultoptions");
        Path extraOptions = defaults.resolve("extra").resolve("options.txt");
        if (Files.exists(extraOptions)) return Files.readAllLines(extraOptions);
        Path defaultOptions = defaults.resolve("options.txt");
        return Files.exists(defaultOptions)
            ? Files.readAllLines(defaultOptions).stream().filter(line -> !line.startsWith("key_")).toList() : List.of();
    }

    public static boolean isDiscreteName(String gpu) {
        // Example: "Intel(R) Arc(TM) A770" becomes "intel arc a770", which DISCRETE_ARC finds as
        // "arc a770"; the (tm) and (r) marks turn into spaces, and runs of spaces collapse before
        // matching.
        String name = gpu.toLowerCase(Locale.ROOT).replaceAll("\\((tm|r)\\)", " ").replaceAll("\\s+", " ").strip();
        return name.contains("nvidia") || name.contains("geforce")
            || DISCRETE_RADEON.matcher(name).find() || DISCRETE_ARC.matcher(name).find();
    }

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) {
        // No instance is ever made through this adapter; every call throws.
        throw new UnsupportedOperationException("polydium-early is not a language adapter");
    }
}
