/*
 * Decides, before any mod loads, whether a machine still on the Default graphics API should be
 * switched to Vulkan. It tracks past crashes so it can fall back from Vulkan, or give Vulkan
 * another try. All state lives in small files under the game dir's polydium folder: the
 * auto-vulkan marker whose exact text encodes the switch state, graphics-api, discrete-gpu,
 * vulkan-start, vulkan-worked, and empty flag files for rechecks and retries. The constructor runs
 * preferVulkan, which copies a pack's graphics-api, clears unclean starts caused by non-render
 * crashes, rechecks earlier failures, then writes the marker and saves vulkan when the GPU is
 * eligible. Later, other code calls vulkanAtStartup to pick the window API, markVulkanStart,
 * markVulkanWorked and markStartClean around a start, and renderCrash with markFailed when a start
 * breaks. The crash analysis relies on file modification times of crash reports, hs_err logs and
 * rotated launch logs.
 */
package org.melmevik.polydium.early;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.LoggerFactory;

/**
 * Constructed by Fabric Loader as a language adapter, so it runs before mods load:
 * it picks a default graphics API for this machine and keeps the startup-failure
 * markers that decide when to fall back from Vulkan.
 */
public final class EarlyVulkan implements LanguageAdapter {
    private static final String KEY = "preferredGraphicsBackend:";

    // mixin class name, for the mixinDisabled() lookup
    private static final String MIXIN = "org.melmevik.polydium.mixin.client.perf.vulkan.MixinAutoVulkan";

    public static final int BACKEND_FIX_VERSION = 4892;

    /**
     * Any Throwable is swallowed so the loader keeps starting, including a NumberFormatException
     * from a malformed version line in options.txt; files written before the throw stay as they
     * are.
     */
    public EarlyVulkan() {
        try {
            preferVulkan();
        } catch (Throwable ignored) {
            // never fatal
        }
    }

    /**
     * The marker's text is the state: absent means no decision yet, "" a pending switch to Vulkan,
     * "no" not eligible, "checked" a spent turn, "vulkan-failed" or "failed" a failure, and
     * "sodium" a pending retry.
     */
    private static Path marker() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("auto-vulkan");
    }

    private static String markerState() {
        try {
            // The content is not stripped, so callers compare the exact bytes; a trailing newline
            // would match none of the states.
            return Files.readString(marker());
        } catch (IOException ignored) {
            return null; // no marker yet
        }
    }

    /** true once a marker other than "no" has been written. */
    public static boolean switched() {
        String state = markerState();
        // For example "checked", "vulkan-failed", "sodium" and "" all count as switched; only a
        // missing file or "no" do not.
        return state != null && !state.equals("no");
    }

    /** true when the last startup requested a switch that does not have a result yet. */
    public static boolean switchPending() {
        // A missing marker gives null here, so only an existing empty marker, as written by
        // preferVulkan when it switches, returns true.
        return "".equals(markerState());
    }

    /** true once a startup failure has been marked, until it is retried. */
    public static boolean failed() {
        String state = markerState();
        return "vulkan-failed".equals(state) || "failed".equals(state);
    }

    private static boolean sodiumRetryPending() {
        return "sodium".equals(markerState());
    }

    /** Consumes the current graphics switch turn. */
    public static void finishSwitch() {
        try {
            // The polydium folder is not created here, so the write quietly does nothing when the
            // folder is missing.
            Files.writeString(marker(), "checked");
        } catch (IOException ignored) {
        }
    }

    /** Records a failed Vulkan start and marks the pending rechecks and retries as spent. */
    public static void markFailed(String reason) {
        LoggerFactory.getLogger("polydium/vulkan").warn("Resetting graphics API to Default: {}", reason);
        try {
            // The folder is created because markFailed can run from vulkanAtStartup before
            // anything else was written.
            Files.createDirectories(marker().getParent());
            Files.writeString(marker(), "vulkan-failed");

            // These empty flags are written right after the marker, so their timestamps sit next
            // to the failure; recheckStartupFailure treats either crash-recheck file as the retry
            // for this failure already being spent.
            Files.writeString(marker().resolveSibling("iris-retry"), "");
            Files.writeString(crashRecheckFile(), "");
            Files.writeString(marker().resolveSibling("crash-recheck"), "");
        } catch (IOException ignored) {
        }
    }

    /** marks that the latest failure has been rechecked */
    private static Path crashRecheckFile() {
        return marker().resolveSibling("crash-recheck-2");
    }

    private static Path sodiumRetryFile() {
        return marker().resolveSibling("sodium-retry");
    }

    /**
     * Turns a "failed" marker back into a Sodium retry, once, when the graphics API
     * was saved as Default within seconds of the failure.
     */
    public static void retrySodiumBlockedFailure() {
        try {
            // Runs at most once per sodium-retry flag, and only while the marker reads "failed"
            // and a saved graphics-api file reads default.
            if (!"failed".equals(markerState()) || Files.exists(sodiumRetryFile())
                || !graphicsApiSaved() || !"default".equals(graphicsApi())) return;
            Instant failedAt = Files.getLastModifiedTime(marker()).toInstant();
            Instant apiAt = Files.getLastModifiedTime(graphicsApiFile()).toInstant();
            // The save must land from 2 s before to 5 s after the failure: with the failure at
            // t=100 s, a save at t=98.5 qualifies, while one at t=97 or t=106 returns.
            if (apiAt.isBefore(failedAt.minus(java.time.Duration.ofSeconds(2)))
                || apiAt.isAfter(failedAt.plus(java.time.Duration.ofSeconds(5)))) return;
            // The "sodium" marker makes sodiumRetryPending true on the next start, and the
            // sodium-retry flag blocks a second conversion.
            Files.writeString(marker(), "sodium");
            Files.writeString(sodiumRetryFile(), "");
        } catch (IOException ignored) {
            // best effort
        }
    }

    private static Path discreteGpuFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("discrete-gpu");
    }

    /** true while the recorded GPU class is under 30 days old. */
    public static boolean discreteGpuKnown() {
        try {
            // The age comes from the file's modification time, not its content, so recording again
            // restarts the 30 days; a missing file gives false.
            return Files.getLastModifiedTime(discreteGpuFile()).toInstant()
                .isAfter(Instant.now().minus(java.time.Duration.ofDays(30)));
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Stores whether this machine's GPU is discrete. */
    public static void recordDiscreteGpu(boolean discrete) {
        try {
            Files.createDirectories(discreteGpuFile().getParent());
            Files.writeString(discreteGpuFile(), Boolean.toString(discrete));
        } catch (IOException ignored) {
        }
    }

    private static Boolean discreteGpu() {
        if (!discreteGpuKnown()) return null;
        try {
            // Boolean.valueOf treats any text other than "true", ignoring case, as false; null
            // means no record or one older than 30 days.
            return Boolean.valueOf(Files.readString(discreteGpuFile()).strip());
        } catch (IOException ignored) {
            return null;
        }
    }

    private static Path graphicsApiFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("graphics-api");
    }

    /** the saved graphics API, default when unset or unreadable */
    public static String graphicsApi() {
        try {
            // Stripped so a file ending in a newline still matches "vulkan" or "default".
            return Files.readString(graphicsApiFile()).strip();
        } catch (IOException ignored) {
            return "default";
        }
    }

    public static boolean graphicsApiSaved() {
        // Only existence is checked; the content is not looked at.
        return Files.exists(graphicsApiFile());
    }

    /** saves the graphics API */
    public static void setGraphicsApi(String api) {
        try {
            Files.createDirectories(graphicsApiFile().getParent());
            Files.writeString(graphicsApiFile(), api);
        } catch (IOException ignored) {
            // A failed write returns before the settling step, so the marker keeps its state.
            return;
        }
        // Saving vulkan after a failure, or any save while a Sodium retry is pending, turns the
        // marker into "checked". When preferVulkan saves vulkan the marker has just become "", so
        // neither case applies and the switch stays pending.
        if (("vulkan".equals(api) && failed()) || sodiumRetryPending()) {
            finishSwitch(); // settles an outstanding failure or retry
        }
    }

    /**
     * Whether any throwable in the cause chain has a render-backend frame above the
     * window event pump; frames below the event pump don't count.
     */
    public static boolean renderCrash(Throwable t) {
        // At most 32 throwables of the cause chain are scanned, which bounds a chain that loops.
        // Each trace is read from its top frame down; meeting the event pump ends that trace and
        // moves on to the cause.
        for (int depth = 0; t != null && depth < 32; t = t.getCause(), depth++) {
            for (StackTraceElement frame : t.getStackTrace()) {
                // With frames [blaze3d renderer, glfwPollEvents] the render frame comes first and
                // returns true; with [glfwPollEvents, ..., blaze3d] the render frame lies below
                // the pump and is ignored.
                if (eventPump(frame.getClassName(), frame.getMethodName())) break;
                if (renderFrame(frame.getClassName())) return true;
            }
        }
        return false;
    }

    /** the same rule for the lines of a crash report */
    public static boolean renderCrashReport(List<String> report) {
        // belowPump marks that the trace being read has already passed an event pump frame; every
        // "Caused by:" line starts a new trace with its own top frames.
        boolean belowPump = false;
        for (String line : report) {
            if (line.startsWith("A detailed walkthrough")) break; // the stack traces end here
            if (line.startsWith("Caused by:")) { belowPump = false; continue; } // fresh top frames
            Matcher frame = STACK_FRAME.matcher(line);
            // Once below the pump, the remaining frames of that trace are skipped, and so are
            // lines that are not stack frames.
            if (belowPump || !frame.find()) continue;
            if (eventPump(frame.group(1), frame.group(2))) belowPump = true;
            else if (renderFrame(frame.group(1))) return true;
        }
        return false;
    }

    /**
     * Group 1 is the class and group 2 the method. An optional prefix ending in "//" is skipped,
     * so "\tat app//a.B.run(B.java)" gives a.B and run.
     */
    private static final Pattern STACK_FRAME = Pattern.compile("^\\s+at (?:\\S*//)?([\\w.$]+)\\.([\\w$<>]+)\\(");

    private static boolean renderFrame(String className) {
        String cls = className.toLowerCase(Locale.ROOT);
        // A case-insensitive substring match, so a class such as
        // com.mojang.blaze3d.systems.RenderSystem counts as a render frame.
        return cls.contains("vulkan") || cls.contains("blaze3d") || cls.contains("renderpearl");
    }

    /** frames below the window event pump belong to the game loop, not the renderer */
    private static boolean eventPump(String className, String method) {
        // && binds tighter than ||, so the method check applies only to GLFW. For example,
        // GLFW.glfwPollEvents is a pump frame and GLFW.glfwSwapBuffers is not, while every class
        // starting with the SDLEvents name counts.
        return className.startsWith("org.lwjgl.sdl.SDLEvents")
            || className.equals("org.lwjgl.glfw.GLFW") && method.contains("Events");
    }

    private static Path vulkanStartFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("vulkan-start");
    }

    public static boolean vulkanStartUnfinished() {
        // vulkan-start is written when vulkanAtStartup picks Vulkan and removed by markStartClean,
        // so a file that survives means the last Vulkan start never finished.
        return Files.exists(vulkanStartFile());
    }

    public static void markVulkanStart(boolean vulkan) {
        try {
            if (!vulkan) {
                Files.deleteIfExists(vulkanStartFile());
                return;
            }
            Files.createDirectories(vulkanStartFile().getParent());
            Files.writeString(vulkanStartFile(), "");
        } catch (IOException ignored) {
        }
    }

    private static Path vulkanWorkedFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("vulkan-worked");
    }

    /** Records that a Vulkan start worked. */
    public static void markVulkanWorked() {
        try {
            Files.createDirectories(vulkanWorkedFile().getParent());
            Files.writeString(vulkanWorkedFile(), "");
        } catch (IOException ignored) {
        }
    }

    /** Claims and removes a Vulkan proof, allowing only one startup to spend it. */
    public static boolean consumeVulkanWorked() {
        try {
            // deleteIfExists is true only for the call that actually removed the file, so two
            // readers cannot both spend one proof.
            return Files.deleteIfExists(vulkanWorkedFile());
        } catch (IOException ignored) {
            return false;
        }
    }

    /** marks the last start as clean in options.txt */
    public static void markStartClean() {
        // Clears vulkan-start first, so the start counts as finished even if options.txt cannot be
        // changed.
        markVulkanStart(false);
        try {
            Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            List<String> lines = Files.readAllLines(options);
            // An exact-line match; when no such line exists, or options.txt is missing, the file
            // is left untouched. Files.write rewrites every line with the platform line separator.
            int index = lines.indexOf("startedCleanly:false");
            if (index < 0) return;
            lines.set(index, "startedCleanly:true");
            Files.write(options, lines);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The decision cached for this JVM; null until the first call to vulkanAtStartup.
     */
    private static Boolean vulkanAtStartup;

    /**
     * Returns whether this start should create a Vulkan window. The decision is made
     * once and falls back when the previous Vulkan start did not finish.
     */
    public static boolean vulkanAtStartup() {
        if (vulkanAtStartup == null) {
            boolean vulkan = "vulkan".equals(graphicsApi());
            boolean unclean = false;
            boolean startFailed = false;
            try {
                Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
                boolean exists = Files.exists(options);
                // Without an options.txt, the pack defaults decide "unclean", but startFailed also
                // needs the file to exist.
                List<String> lines = exists ? Files.readAllLines(options) : packOptions();
                unclean = lines.contains("startedCleanly:false");
                // an options.txt that only matches the pack defaults was not left by a failed start
                startFailed = unclean && exists && !lines.equals(packOptions());
            } catch (IOException ignored) {
            }
            // Example: graphics-api is vulkan, options.txt holds startedCleanly:false and differs
            // from the pack defaults, and vulkan-start was left over. A vulkan-worked proof buys
            // one OpenGL start that keeps Vulkan; without one, the failure is marked and the API
            // goes back to Default.
            if (vulkan && startFailed && vulkanStartUnfinished()) {
                if (consumeVulkanWorked()) {
                    LoggerFactory.getLogger("polydium/vulkan")
                        .warn("Last Vulkan startup did not finish: starting on OpenGL once, keeping Vulkan selected");
                    markVulkanStart(false);
                } else {
                    markFailed("last game startup did not finish");
                    setGraphicsApi("default");
                }
            }
            // Any unclean start, even one that matches the pack defaults, opens OpenGL this time;
            // a clean start with vulkan saved gives true.
            vulkanAtStartup = vulkan && !unclean;
            // vulkan-start is written before the window exists, so a crash before markStartClean
            // leaves the evidence for the next start.
            if (vulkanAtStartup) markVulkanStart(true);
        }
        return vulkanAtStartup;
    }

    /** explains how to resolve Streamproof running on Vulkan */
    public static String streamproofOnVulkan() {
        Path gameDir = FabricLoader.getInstance().getGameDir().toAbsolutePath();
        String toOpenGl = "write opengl into " + graphicsApiFile().toAbsolutePath() + " (create the file if it doesn't exist)";
        return "Streamproof can't hide overlays from stream capture on Vulkan, so they "
            + "would show up on stream. Switch the graphics API to OpenGL or remove "
            + "Streamproof from " + gameDir.resolve("mods") + ". To switch to OpenGL, " + toOpenGl + ".";
    }

    private static List<String> modIds() {
        List<String> ids = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // Provided ids are added too, so a mod that provides yosbr or config_manager is found
            // by firstCopied.
            ids.add(mod.getMetadata().getId());
            ids.addAll(mod.getMetadata().getProvides());
        }
        return ids;
    }

    /**
     * the copy of {@code file} in the defaults folder of the first mod, in the given
     * order, that has one; null when none does
     */
    public static Path firstCopied(Path configDir, List<String> modIds, String file) {
        // The loader's mod order decides which defaults folder wins: yosbr maps to config/yosbr,
        // config_manager to config/modpack_defaults, and every other id is skipped.
        for (String id : modIds) {
            Path path = switch (id) {
                case "yosbr" -> configDir.resolve("yosbr").resolve(file);
                case "config_manager" -> configDir.resolve("modpack_defaults").resolve(file);
                default -> null;
            };
            if (path != null && Files.exists(path)) return path;
        }
        return null;
    }

    /**
     * options.txt as the pack's defaults define it: the copied file when one ships,
     * else defaultoptions' defaults.
     */
    private static List<String> packOptions() throws IOException {
        // Order of precedence: a copied options.txt, then defaultoptions' extra/options.txt, then
        // defaultoptions' options.txt without its key_ lines, else an empty list.
        FabricLoader loader = FabricLoader.getInstance();
        Path copied = firstCopied(loader.getConfigDir(), modIds(), "options.txt");
        if (copied != null) return Files.readAllLines(copied);
        if (!loader.isModLoaded("defaultoptions")) return List.of();
        Path defaults = loader.getConfigDir().resolve("defaultoptions");
        Path extraOptions = defaults.resolve("extra").resolve("options.txt");
        if (Files.exists(extraOptions)) return Files.readAllLines(extraOptions);
        Path defaultOptions = defaults.resolve("options.txt");
        if (Files.exists(defaultOptions)) {
            return Files.readAllLines(defaultOptions).stream()
                .filter(line -> !line.startsWith("key_"))
                .toList();
        }
        return List.of();
    }

    /**
     * Turns a mixin off by its class name, from a comma-separated list in the
     * {@code polydium.disable} property. Fragments match, so {@code vulkan} turns
     * off every Vulkan mixin at once.
     */
    private static boolean mixinDisabled(String mixin) {
        // An unset property splits to one blank fragment, which is skipped. With
        // -Dpolydium.disable=vulkan, MIXIN is disabled because its class name contains "vulkan".
        for (String fragment : System.getProperty("polydium.disable", "").split(",")) {
            if (!fragment.isBlank() && mixin.contains(fragment.trim())) return true;
        }
        return false;
    }

    /** copies a graphics-api file shipped in a modpack's defaults when none is saved yet */
    private static void carryPackGraphicsApi() throws IOException {
        // A saved choice is never overwritten, so a pack's file only seeds a fresh install.
        if (Files.exists(graphicsApiFile())) return;
        FabricLoader loader = FabricLoader.getInstance();
        Path config = loader.getConfigDir();
        List<String> mods = modIds();
        Path pack = firstCopied(config, mods, "polydium/graphics-api");
        // With defaultoptions, the file at config/defaultoptions/extra/polydium/graphics-api is
        // tried first, then a copy of that path shipped in a yosbr or modpack_defaults folder.
        if (pack == null && loader.isModLoaded("defaultoptions")) {
            String extra = "defaultoptions/extra/polydium/graphics-api";
            pack = Files.exists(config.resolve(extra)) ? config.resolve(extra)
                : firstCopied(config, mods, "config/" + extra);
        }
        if (pack == null) return;
        Files.createDirectories(graphicsApiFile().getParent());
        // Files.copy without REPLACE_EXISTING; the existence check at the top keeps it from
        // meeting an existing target.
        Files.copy(pack, graphicsApiFile());
    }

    private static void preferVulkan() throws IOException {
        // hands off when the mixin is disabled
        if (mixinDisabled(MIXIN)) return;

        carryPackGraphicsApi();

        // Order matters: clearing a non-render crash first keeps startedCleanly:false from
        // stopping the run below, and the recheck may write "sodium", which the next line reads.
        cleanNonRenderStartupCrash();
        recheckStartupFailure();
        boolean retry = sodiumRetryPending();
        // Evaluated as switched() || (not eligible && marker under 30 days). For example, "no"
        // written 10 days ago on an integrated GPU stands; at 40 days old, or once the GPU counts
        // as eligible, the choice is made again.
        boolean decided = !retry && Files.exists(marker())
            && (switched() || !Boolean.TRUE.equals(vulkanEligible())
            // while Vulkan isn't eligible, the last decision stands for 30 days
            && Files.getLastModifiedTime(marker()).toInstant().isAfter(Instant.now().minus(java.time.Duration.ofDays(30))));
        if (decided) return;

        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        List<String> lines = new ArrayList<>();
        if (Files.exists(options)) {
            // Resolves a symlinked options.txt to its real file before reading it.
            options = options.toRealPath();
            lines.addAll(Files.readAllLines(options));
        }

        // without an options.txt, the pack's defaults stand in for it
        List<String> pack = packOptions();
        if (!Files.exists(options)) {
            lines.addAll(pack);
        }

        int optionsVersion = 0;
        int seenAt = -1;
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            if (line.startsWith("version:")) {
                // Integer.parseInt throws on a malformed value, and the constructor's catch then
                // ends the run.
                optionsVersion = Integer.parseInt(line.substring("version:".length()).trim());
            } else if (line.startsWith(KEY)) {
                seenAt = i;
            } else if (line.trim().equals("startedCleanly:false")) {
                // Any unclean start that is still marked stops the run without touching files; the
                // trim accepts surrounding whitespace.
                return;
            }
        }
        // only a Default graphics API is changed
        if (!"default".equals(graphicsApi())) return;

        Boolean vulkan = vulkanEligible();
        // Without a forced value, an Apple Silicon Mac or a fresh discrete-gpu record, nothing is
        // written, so the next start tries again.
        if (vulkan == null) return; // GPU not known yet

        if (retry) {
            // the Sodium retry consumes its turn
            finishSwitch();
        }

        Files.createDirectories(marker().getParent());
        // The "no" marker's modification time starts the 30-day window checked above; "" means a
        // pending switch.
        Files.writeString(marker(), vulkan ? "" : "no");

        if (!vulkan) return;

        // setGraphicsApi sees the fresh "" marker, so it does not settle anything and
        // switchPending stays true.
        setGraphicsApi("vulkan");
    }

    /**
     * whether Vulkan should be the default: forced by {@code polydium.vulkanEligible},
     * always on Apple Silicon Macs, else the recorded discrete GPU, null while unknown
     */
    public static Boolean vulkanEligible() {
        String forced = System.getProperty("polydium.vulkanEligible");
        // Boolean.parseBoolean gives false for anything but "true", ignoring case, so any set
        // value overrides detection.
        if (forced != null) return Boolean.parseBoolean(forced);
        final boolean appleArm = System.getProperty("os.name", "").startsWith("Mac")
            && "aarch64".equals(System.getProperty("os.arch"));
        return appleArm ? Boolean.TRUE : discreteGpu();
    }

    /** whether a shader pack is enabled in Iris's config */
    private static boolean irisShadersOn() {
        java.util.Properties iris = new java.util.Properties();
        try (InputStream in = Files.newInputStream(FabricLoader.getInstance().getConfigDir().resolve("iris.properties"))) {
            iris.load(in);
        } catch (IOException ignored) {
            return false;
        }
        final String pack = iris.getProperty("shaderPack", "");
        // Shaders count as on unless enableShaders is exactly "false", and shaderPack must be
        // non-empty and not "(internal)".
        return !"false".equals(iris.getProperty("enableShaders"))
            && !pack.isEmpty() && !"(internal)".equals(pack);
    }

    /** marks an unclean start clean again when it crashed for a reason other than rendering */
    private static void cleanNonRenderStartupCrash() throws IOException {
        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        // The options.txt modification time is taken as the start time of the launch that left it
        // unclean; a missing file or a clean one returns.
        Instant startedAt = modified(options);
        if (startedAt == null || !Files.readAllLines(options).contains("startedCleanly:false")) return;
        Path report = newestReport(startedAt, Instant.MAX);
        // A crash report newer than options.txt is analysed; with none, only a native
        // out-of-memory log since then clears the unclean flag.
        boolean marked = report != null ? nonRenderStartupCrash(report, Instant.MAX) : nativeOutOfMemory(startedAt);
        // markStartClean also removes vulkan-start, so vulkanAtStartup will not see this start as
        // a failed Vulkan start.
        if (marked) markStartClean();
    }

    /** whether a native crash log written since {@code startedAt} reports the JVM running out of memory */
    private static boolean nativeOutOfMemory(Instant startedAt) {
        for (Path file : nativeCrashes()) {
            Instant at = modified(file);
            // Logs older than the start belong to earlier launches and are skipped.
            if (at == null || at.isBefore(startedAt)) continue;
            try {
                // ISO_8859_1 maps every byte to a char, so a log in any encoding decodes without
                // error.
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                    .contains("There is insufficient memory for the Java Runtime Environment to continue")) return true;
            } catch (IOException ignored) {
                // an unreadable report stays unexamined
            }
        }
        return false;
    }

    /**
     * gives a Vulkan failure one Sodium retry when the newest crash report before it
     * shows a non-render startup crash and exactly one launch log was rotated between
     * the report and the failure
     */
    private static void recheckStartupFailure() throws IOException {
        Path done = crashRecheckFile();
        boolean irisShaders = FabricLoader.getInstance().isModLoaded("iris") && irisShadersOn();
        // Runs only for a failure while on Default, once per failure, and never while an Iris
        // shader pack is on.
        if (!failed() || !"default".equals(graphicsApi()) || Files.exists(done) || irisShaders) return;
        // The flag is written before the analysis, so every early return below still spends the
        // recheck.
        Files.writeString(done, ""); // only once per failure

        Instant failedAt = Files.getLastModifiedTime(marker()).toInstant();
        // a crash-recheck written alongside the failure means the retry was already spent
        Instant legacyRecheck = modified(marker().resolveSibling("crash-recheck"));
        // markFailed writes crash-recheck right after the marker, so, for example, a failure at
        // t=100 s and crash-recheck at t=100.02 s are under 5 s apart and return.
        if (legacyRecheck != null
            && java.time.Duration.between(failedAt, legacyRecheck).abs().compareTo(java.time.Duration.ofSeconds(5)) < 0) return;

        // the newest crash report from before the failure
        Path report = newestReport(Instant.MIN, failedAt);
        if (report == null) return;

        Instant from = modified(report);
        // Instant.MAX when the platform does not report the JVM's start time, so only the failure
        // bound applies.
        Instant launchedAt = ProcessHandle.current().info().startInstant().orElse(Instant.MAX);
        // launch logs rotated after the report, up to shortly after the failure or this launch
        Instant rotatedBy = Collections.min(List.of(failedAt.plus(java.time.Duration.ofSeconds(5)), launchedAt));
        long launches = files(logDirs(), "", ".log.gz").stream()
            .filter(file -> LAUNCH_LOG.matcher(file.getFileName().toString()).matches())
            .map(EarlyVulkan::modified)
            .filter(at -> at != null && at.isAfter(from) && at.isBefore(rotatedBy))
            .count();
        // Zero or several rotated launch logs between the report and the failure give no retry.
        if (launches != 1L) return;

        if (nonRenderStartupCrash(report, failedAt)) {
            LoggerFactory.getLogger("polydium/vulkan").info(
                "Retrying Vulkan: {} was not a render crash", report.getFileName());
            // recheckStartupFailure runs before preferVulkan reads sodiumRetryPending, so this
            // marker takes effect on this same startup.
            Files.writeString(marker(), "sodium");
        }
    }

    /**
     * Matches names made of four digits, two digits and two digits joined by dashes, then a dash,
     * a counter and ".log.gz".
     */
    private static final Pattern LAUNCH_LOG = Pattern.compile("\\d{4}-\\d{2}-\\d{2}-\\d+\\.log\\.gz");

    /** the newest crash report modified after {@code after}, strictly before {@code before} */
    private static Path newestReport(Instant after, Instant before) {
        Path report = null;
        // Both bounds are strict, since the search starts at "after"; among equal times the first
        // file listed wins.
        Instant reportAt = after;
        for (Path file : files(crashDirs(), "crash-", "-client.txt")) {
            Instant at = modified(file);
            if (at != null && at.isBefore(before) && at.isAfter(reportAt)) {
                report = file;
                reportAt = at;
            }
        }
        return report;
    }

    /** whether the crash report shows a startup crash outside rendering */
    private static boolean nonRenderStartupCrash(Path report, Instant until) throws IOException {
        Instant reportAt = modified(report);
        // a native crash after the report means the report does not tell the whole story
        if (reportAt == null || nativeCrashes().stream().map(EarlyVulkan::modified)
            .anyMatch(at -> at != null && at.isAfter(reportAt) && at.isBefore(until))) return false;
        List<String> lines = Files.readAllLines(report);
        // only reports with a stack trace before the walkthrough count
        int walkthrough = lines.indexOf("A detailed walkthrough of the error, its code path and all known details is as follows:");
        // A report with no stack frame before the walkthrough line, or with no walkthrough line at
        // all, gives false.
        if (walkthrough < 0 || lines.subList(0, walkthrough).stream()
                .noneMatch(line -> STACK_FRAME.matcher(line).find())) return false;
        // A startup crash is shown by the "Initializing game" description or by a frame inside the
        // client constructor.
        boolean startup = lines.stream().anyMatch(line -> line.equals("Description: Initializing game")
            || line.contains("net.minecraft.client.Minecraft.<init>"));
        return startup && !renderCrashReport(lines);
    }

    /**
     * Lists each folder's direct entries only, keeping names with both the prefix and the suffix;
     * a folder that is missing or unreadable adds nothing.
     */
    private static List<Path> files(Set<Path> dirs, String prefix, String suffix) {
        List<Path> found = new ArrayList<>();
        for (Path dir : dirs) {
            try (Stream<Path> files = Files.list(dir)) {
                files.filter(file -> {
                    String name = file.getFileName().toString();
                    return name.startsWith(prefix) && name.endsWith(suffix);
                }).forEach(found::add);
            } catch (IOException | RuntimeException ignored) {
                // an unreadable dir contributes no files
            }
        }
        return found;
    }

    private static Instant modified(Path file) {
        // null when the time cannot be read, for example when the file is gone; callers skip those
        // files.
        try { return Files.getLastModifiedTime(file).toInstant(); } catch (IOException ignored) { return null; }
    }

    /** the logs directories under the game dir and the working dir */
    private static Set<Path> logDirs() {
        Set<Path> dirs = new LinkedHashSet<>();
        for (Path root : List.of(FabricLoader.getInstance().getGameDir(), Path.of(""))) {
            // Normalised so the set collapses the two roots when the game dir is the working dir.
            dirs.add(root.toAbsolutePath().normalize().resolve("logs"));
        }
        return dirs;
    }

    /** where crash reports and JVM crash logs land, under the game dir and the working dir */
    private static Set<Path> crashDirs() {
        Set<Path> dirs = new LinkedHashSet<>();
        for (Path root : List.of(FabricLoader.getInstance().getGameDir(), Path.of(""))) {
            root = root.toAbsolutePath().normalize();
            dirs.add(root.resolve("crash-reports"));
            dirs.add(root); // a JVM writes hs_err files to its working directory
        }
        return dirs;
    }

    /**
     * JVM native crash logs: hs_err_pid*.log files, plus files matching
     * -XX:ErrorFile= with its %p standing for the pid.
     */
    private static List<Path> nativeCrashes() {
        Set<Path> dirs = crashDirs();
        Path errorFile = errorFile();
        // The set comes fresh from crashDirs, so adding the ErrorFile folder changes no later
        // call.
        if (errorFile != null && errorFile.getParent() != null) dirs.add(errorFile.getParent());
        Set<Path> found = new LinkedHashSet<>(files(dirs, "hs_err_pid", ".log"));
        if (errorFile != null) {
            String name = errorFile.getFileName().toString();
            int pid = name.indexOf('%');
            // The prefix is the text before the first %, and the suffix starts two characters
            // after the last % so the pattern letter is skipped. "jvm_%p.log" gives prefix "jvm_"
            // and suffix ".log"; a name without % is its own prefix with an empty suffix.
            String prefix = pid < 0 ? name : name.substring(0, pid);
            String suffix = pid < 0 ? "" : name.substring(Math.min(name.length(), name.lastIndexOf('%') + 2));
            for (Path file : files(dirs, prefix, suffix)) {
                String fileName = file.getFileName().toString();
                // With an empty prefix only all-digit stems count, so "%p.log" matches "12345.log"
                // but not "notes.log".
                if (prefix.isEmpty() && (fileName.length() <= suffix.length()
                    || !fileName.substring(0, fileName.length() - suffix.length()).chars().allMatch(Character::isDigit))) continue;
                found.add(file);
            }
        }
        return new ArrayList<>(found);
    }

    private static Path errorFile() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-XX:ErrorFile=")) {
                // A path the platform rejects is skipped, and the search goes on to later
                // arguments.
                try { return Path.of(arg.substring("-XX:ErrorFile=".length())).toAbsolutePath().normalize(); }
                catch (InvalidPathException ignored) { }
            }
        }
        return null;
    }

    /** whether an adapter description names a discrete AMD, NVIDIA, or Intel Arc device */
    public static boolean isDiscreteName(String gpu) {
        // Lower-cases the name, turns "(tm)" and "(r)" into spaces and collapses whitespace, so
        // "AMD Radeon(TM) RX 6600" becomes "amd radeon rx 6600" and matches the Radeon pattern.
        String name = gpu.toLowerCase(Locale.ROOT).replaceAll("\\((tm|r)\\)", " ").replaceAll("\\s+", " ").strip();
        return name.contains("nvidia") || name.contains("geforce") || DISCRETE_RADEON.matcher(name).find()
            || DISCRETE_ARC.matcher(name).find();
    }

    /**
     * "intel arc a770" and "intel arc b580" match, while "intel arc graphics" does not.
     */
    private static final Pattern DISCRETE_ARC = Pattern.compile("arc (pro )?(a\\d{2,3}|b[5-9]\\d{1,2})");
    /**
     * "radeon rx 6600" matches and so do "radeon rx vega 56" and a name ending in "rx vega", but
     * "radeon rx vega 8 graphics" does not; the last branch covers Pro W, WX and R names with four
     * digits.
     */
    private static final Pattern DISCRETE_RADEON = Pattern.compile(
        "radeont? rx(?! ?vega)|radeont? rx vega( 56| 64|$)|radeon vii|vega frontier"
            + "|radeon (ai )?pro (wx? ?\\d{4}|r\\d{4})");

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) {
        throw new UnsupportedOperationException("polydium-early is not a language adapter");
    }
}
