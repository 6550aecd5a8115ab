package org.melmevik.polydium.early;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.GraphicsCard;

/**
 * Created early as a language adapter, to switch the options.txt graphics backend to Vulkan on suitable hardware before the game reads its options. Also tracks the chosen graphics API and whether the Vulkan switch was confirmed.
 */
public final class EarlyVulkan implements LanguageAdapter {

    private static final String KEY = "preferredGraphicsBackend:";
    private static final String MIXIN = "org.melmevik.polydium.mixin.client.perf.vulkan.MixinAutoVulkan";
    // lowest options.txt version for which the backend is switched
    private static final int BACKEND_FIX_VERSION = 4892;

    // discrete Intel Arc cards, and discrete AMD cards: RX series, Radeon VII, Vega Frontier, the Vega desktop cards, plus the Pro range
    private static final Pattern DISCRETE_ARC = Pattern.compile("arc (pro )?(a\\d{2,3}|b[5-9]\\d{1,2})");
    private static final Pattern DISCRETE_RADEON = Pattern.compile("radeont? rx(?! ?vega)|radeont? rx vega( 56| 64|$)|radeon vii|vega frontier|radeon (ai )?pro (wx? ?\\d{4}|r\\d{4})");

    public EarlyVulkan() {
        try {
            preferVulkan();
        } catch (Throwable ignored) {
            // never block the game from starting
        }
    }

    private static Path marker() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("auto-vulkan");
    }

    /**
     * The state recorded by {@link #preferVulkan()}: "" = our switch awaits
     * confirmation, "no" = left on the default backend, any other string =
     * confirmed. Null when there is no readable marker.
     */
    private static String markerState() {
        try {
            return Files.readString(marker());
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Whether the marker records a switch to Vulkan, pending or confirmed.
     */
    public static boolean switched() {
        String state = markerState();
        return state != null && !state.equals("no");
    }

    public static boolean switchPending() {
        return "".equals(markerState());
    }

    public static void finishSwitch() {
        try {
            Files.writeString(marker(), "done");
        } catch (IOException ignored) {
        }
    }

    public static void logReset(String reason) {
        LoggerFactory.getLogger("polydium/vulkan").warn("Resetting graphics API to Default: {}", reason);
    }

    private static Path graphicsApiFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("graphics-api");
    }

    /**
     * The graphics API Polydium should use, e.g. "default" or "vulkan"; "default" when unset or unreadable.
     */
    public static String graphicsApi() {
        try {
            return Files.readString(graphicsApiFile()).strip();
        } catch (IOException none) {
            return "default";
        }
    }

    public static void setGraphicsApi(String api) {
        try {
            Files.createDirectories(graphicsApiFile().getParent());
            Files.writeString(graphicsApiFile(), api);
        } catch (IOException ignored) {
        }
    }

    /**
     * Whether a crash looks like a rendering failure: any frame, in the crash or in its causes up to a depth of 32, belonging to a Vulkan,
     * Blaze3D or RenderPearl class.
     */
    public static boolean renderCrash(Throwable crash) {
        int depth = 0;
        for (Throwable throwable = crash; throwable != null && depth < 32; throwable = throwable.getCause(), depth++) {
            for (StackTraceElement frame : throwable.getStackTrace()) {
                String frameClass = frame.getClassName().toLowerCase(Locale.ROOT);
                if (frameClass.contains("vulkan") || frameClass.contains("blaze3d") || frameClass.contains("renderpearl")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the options as started cleanly.
     */
    public static void markStartClean() {
        try {
            Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            List<String> lines = Files.readAllLines(options);
            int index = lines.indexOf("startedCleanly:false");
            if (index < 0) {
                return;
            }
            lines.set(index, "startedCleanly:true");
            Files.write(options, lines);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cached result of {@link #vulkanAtStartup()}; null until first asked.
     */
    private static Boolean vulkanAtStartup;

    /**
     * Whether this launch runs the Vulkan backend: requested via the graphics API setting, and the previous startup finished cleanly.
     * Otherwise a Vulkan choice is reset to "default".
     */
    public static boolean vulkanAtStartup() {
        if (vulkanAtStartup == null) {
            boolean vulkan = "vulkan".equals(graphicsApi());
            boolean clean = true;
            try {
                clean = !Files.readAllLines(FabricLoader.getInstance().getGameDir().resolve("options.txt"))
                    .contains("startedCleanly:false");
            } catch (IOException ignored) {
                // no readable options file: treat as clean
            }
            if (vulkan && !clean) {
                logReset("last game startup did not finish");
                setGraphicsApi("default");
            }
            vulkanAtStartup = vulkan && clean;
        }
        return vulkanAtStartup;
    }

    private static void preferVulkan() throws IOException {
        if (Files.exists(marker()) && (switched() || Files.getLastModifiedTime(marker()).toInstant().isAfter(Instant.now().minus(Duration.ofDays(30))))) {
            return;
        }
        for (String fragment : System.getProperty("polydium.disable", "").split(",")) {
            if (!fragment.isBlank() && MIXIN.contains(fragment.trim())) {
                return;
            }
        }
        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        if (!Files.exists(options)) {
            return;
        }
        // resolve symlinks so the temp file and the move land beside the real file
        options = options.toRealPath();
        List<String> lines = new ArrayList<>(Files.readAllLines(options));
        int version = 0;
        int backend = -1;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.startsWith("version:")) {
                version = Integer.parseInt(line.substring("version:".length()).trim());
            } else if (line.startsWith(KEY)) {
                backend = n;
            } else if (line.trim().equals("startedCleanly:false")) {
                // a previous launch did not start cleanly; leave the options alone
                return;
            }
        }

        // only switch when the options are new enough and the backend is unset or default
        if (version < BACKEND_FIX_VERSION || (backend >= 0 && !lines.get(backend).contains("default"))) {
            return;
        }
        // Apple Silicon always gets Vulkan; elsewhere only with a discrete GPU
        boolean appleArm = System.getProperty("os.name", "").startsWith("Mac") && "aarch64".equals(System.getProperty("os.arch"));
        boolean vulkan = appleArm || hasDiscreteGpu();

        // Recorded before the options are touched: "" marks a pending
        // switch, "no" a decision to stay on the default backend.
        Files.createDirectories(marker().getParent());
        Files.writeString(marker(), vulkan ? "" : "no");
        if (!vulkan) {
            return;
        }
        if (backend >= 0) {
            lines.remove(backend);
        }
        lines.add("preferredGraphicsBackend:\"vulkan\"");

        Path temp = options.resolveSibling("options.txt.polydium");
        try {
            Files.write(temp, lines);
            Files.move(temp, options, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static boolean hasDiscreteGpu() {
        try {
            for (GraphicsCard card : new SystemInfo().getHardware().getGraphicsCards()) {
                if (isDiscreteName(card.getVendor() + " " + card.getName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // detection failed: assume no discrete GPU
        }
        return false;
    }

    // integrated/virtual adapters fall through to false
    public static boolean isDiscreteName(String gpu) {
        String lowered = gpu.toLowerCase(Locale.ROOT).replaceAll("\\((tm|r)\\)", " ").replaceAll("\\s+", " ").strip();
        return lowered.contains("nvidia") || lowered.contains("geforce")
            || DISCRETE_RADEON.matcher(lowered).find() || DISCRETE_ARC.matcher(lowered).find();
    }

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) {
        throw new UnsupportedOperationException("polydium-early is not a language adapter");
    }
}
