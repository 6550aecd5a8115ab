/*
 * Decides which graphics backend the game starts with by editing options.txt before the game reads
 * it, and records what happened in small files under polydium/. The constructor runs preferVulkan
 * once. That method first copies in a graphics-api file shipped by a modpack, then reads the
 * previous launch's crash evidence (crash reports, native crash logs, rotated launch logs) and may
 * mark that start clean, retry Vulkan, or switch away from a failed OpenGL load. Only after that
 * does it write the saved API, or Vulkan for an eligible machine. The auto-vulkan marker's text is
 * the shared state: missing, "", "no", "checked", "vulkan-failed", "failed", "sodium" or "done".
 * The other public methods read and update that marker and its sibling files during the session,
 * and the static fields cache answers for the session.
 */
package org.melmevik.polydium.early;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.LoggerFactory;

/**
 * Loaded as a language adapter only to run {@link #preferVulkan} early: chooses the graphics backend
 * written to options.txt and keeps marker files under polydium/ that track Vulkan startup failures.
 */
public final class EarlyVulkan implements LanguageAdapter {

    /**
     * The colon is part of the key, so startsWith matches only this exact option, and writeBackend
     * appends the quoted value straight after it.
     */
    private static final String KEY = "preferredGraphicsBackend:";
    /**
     * preferVulkan does nothing while any fragment of polydium.disable is contained in this name.
     * Disabling CLEANUP_MIXIN only stops the creation of a new options.txt when neither a file nor
     * pack defaults exist.
     */
    private static final String MIXIN = "org.melmevik.polydium.mixin.client.perf.vulkan.MixinAutoVulkan";
    private static final String CLEANUP_MIXIN = "org.melmevik.polydium.mixin.client.perf.vulkan.MixinKeepVulkanOptions";
    /** options.txt files with a lower {@code version:} are left untouched. */
    public static final int BACKEND_FIX_VERSION = 4892;

    /** NVIDIA GeForce; discrete Intel Arc; AMD RX, Pro W/WX/VII/R and Frontier cards (integrated Vega APUs don't match). */
    private static final Pattern DISCRETE_ARC = Pattern.compile("arc (pro )?(a\\d{2,3}|b[5-9]\\d{1,2})");
    /**
     * The lookahead rejects "rx" followed by "vega" unless it is "vega 56", "vega 64" or the end
     * of the name, so "rx vega" followed by " 11" fails both alternatives. "radeont?" also accepts
     * the token without a space before a following "t".
     */
    private static final Pattern DISCRETE_RADEON = Pattern.compile("radeont? rx(?! ?vega)|radeont? rx vega( 56| 64|$)" +
            "|radeon vii|vega frontier|radeon (ai )?pro (wx? ?\\d{4}|r\\d{4})");

    /** Rotated launch log archives in logs/. */
    private static final Pattern LAUNCH_LOG = Pattern.compile("\\d{4}-\\d{2}-\\d{2}-\\d+\\.log\\.gz");
    /** A stack frame line of a crash report: class name and method name. */
    private static final Pattern STACK_FRAME = Pattern.compile("^\\s+at (?:\\S*//)?([\\w.$]+)\\.([\\w$<>]+)\\(");
    /** Null until the first {@link #vulkanAtStartup} call. */
    private static Boolean vulkanAtStartup;
    /** Contents of the options.txt this session created from nothing, if any. */
    private static List<String> createdOptions;
    public static boolean vanillaOpenGl;
    /** True when the previous launch crashed loading the OpenGL driver. */
    public static boolean glLoadCrashed;
    /**
     * Evaluated once, when the class loads, so a later change in loaded mods is not seen.
     */
    private static boolean irisLoaded = FabricLoader.getInstance().isModLoaded("iris");

    /**
     * This constructor is the only trigger for the early work. Catching Throwable also covers a
     * NumberFormatException from a bad version: line, which just skips the rest of the step.
     */
    public EarlyVulkan() {
        try {
            preferVulkan();
        } catch (Throwable t) {
            // a failure here must never take the game down
        }
    }

    /**
     * Every other state file (iris-retry, crash-recheck, crash-recheck-2, sodium-retry, last-pid)
     * is resolved as a sibling of this path, so they all share polydium/.
     */
    private static Path marker() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("auto-vulkan");
    }

    /**
     * The content is not stripped, so states compare exactly as written, and a missing file or any
     * read error both give null.
     */
    private static String markerState() {
        try {
            return Files.readString(marker());
        } catch (IOException e) {
            return null; // never decided
        }
    }

    /**
     * This stays true after a failure ("vulkan-failed") or a finished check ("checked"), which is
     * what lets preferVulkan treat those launches as already decided.
     */
    public static boolean switched() {
        var s = markerState();
        // "no" = decided GL, any other state means polydium switched
        return s != null && !s.equals("no");
    }

    /** Polydium chose Vulkan, but the switch isn't confirmed yet. */
    public static boolean switchPending() {
        // The empty state is written only by preferVulkan when it picks Vulkan. finishSwitch later
        // replaces it with "checked".
        return "".equals(markerState());
    }

    /** Polydium's Vulkan pick was reverted. */
    public static boolean failed() {
        // Only the "failed" state can be turned into a retry by retrySodiumBlockedFailure.
        // markFailed writes "vulkan-failed".
        var s = markerState();
        return "vulkan-failed".equals(s) || "failed".equals(s);
    }

    /** A failed switch is to be retried. */
    private static boolean sodiumRetryPending() {
        // Written by retrySodiumBlockedFailure and recheckStartupFailure. preferVulkan then counts
        // the launch as a retry.
        return "sodium".equals(markerState());
    }

    /** Marks the switch as checked. */
    public static void finishSwitch() {
        // No directory is created here. Every caller runs after polydium/ exists: either a retry
        // state was just read from the marker, or setGraphicsApi has just created the folder.
        try {
            Files.writeString(marker(), "checked");
        } catch (IOException ignored) {}
    }

    /** Records a Vulkan failure and logs why. */
    public static void markFailed(String reason) {
        // Logged before any file work, so the reason is recorded even if the writes fail.
        LoggerFactory.getLogger("polydium/vulkan").warn("Resetting graphics API to Default: {}", reason);
        try {
            // markFailed can be the first write of the session, so the folder may not exist yet.
            Files.createDirectories(marker().getParent());
            Files.writeString(marker(), "vulkan-failed");
            // rule out the Iris retry and the crash rechecks for this failure
            Files.writeString(marker().resolveSibling("iris-retry"), "");
            // The empty file only needs to exist: recheckStartupFailure returns at once when
            // crash-recheck-2 is present.
            Files.writeString(crashRecheckFile(), "");
            // Touching crash-recheck at the same moment as the marker puts their times within 5
            // seconds, which recheckStartupFailure reads as a failure already rechecked.
            Files.writeString(marker().resolveSibling("crash-recheck"), "");
        } catch (IOException ignored) {}
    }

    private static Path crashRecheckFile() {
        return marker().resolveSibling("crash-recheck-2");
    }

    private static Path sodiumRetryFile() {
        return marker().resolveSibling("sodium-retry");
    }

    /**
     * Turns a "failed" marker into a one-time retry when the saved API is Default and was written
     * together with the failure.
     */
    public static void retrySodiumBlockedFailure() {
        // The sodium-retry flag makes this a one-time conversion. A saved API other than default
        // means the user chose something, so it is left alone.
        try {
            if (!"failed".equals(markerState()) || Files.exists(sodiumRetryFile()) || !graphicsApiSaved()
                    || !"default".equals(graphicsApi())) return;

            // Default must have been saved within seconds of the failure, not by an earlier choice
            var failedAt = Files.getLastModifiedTime(marker()).toInstant();
            // Example: the marker was modified at t=10s. A graphics-api file modified at t=9s is
            // inside the −2s/+5s window, while t=16s or t=7s is outside and nothing changes.
            var apiAt = Files.getLastModifiedTime(graphicsApiFile()).toInstant();
            if (apiAt.isBefore(failedAt.minus(Duration.ofSeconds(2)))
                    || apiAt.isAfter(failedAt.plus(Duration.ofSeconds(5)))) return;

            // The marker is changed first, and the flag written after it blocks any later
            // conversion.
            Files.writeString(marker(), "sodium");
            Files.writeString(sodiumRetryFile(), "");
        } catch (IOException ignored) {}
    }

    private static Path discreteGpuFile() {
        // The file's text is "true" or "false", and its modification time is when the GPU was last
        // checked.
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("discrete-gpu");
    }

    /** Whether a GPU check from the last 30 days is recorded. */
    public static boolean discreteGpuKnown() {
        try {
            // Example: a check written 31 days ago counts as unknown, so discreteGpu returns null
            // and vulkanEligible stays undecided until recordDiscreteGpu runs again.
            return Files.getLastModifiedTime(discreteGpuFile()).toInstant()
                    .isAfter(Instant.now().minus(Duration.ofDays(30)));
        } catch (IOException e) {
            return false;
        }
    }

    /** Records whether the GPU is discrete. */
    public static void recordDiscreteGpu(boolean discrete) {
        try {
            Files.createDirectories(discreteGpuFile().getParent());
            // Rewriting also refreshes the modification time, restarting the 30-day window even
            // when the value is unchanged.
            Files.writeString(discreteGpuFile(), Boolean.toString(discrete));
        } catch (IOException ignored) {}
    }

    private static Boolean discreteGpu() {
        if (!discreteGpuKnown()) return null;
        try {
            // Boolean.valueOf is false for anything other than "true" in any case, so unexpected
            // text counts as not discrete.
            return Boolean.valueOf(Files.readString(discreteGpuFile()).strip());
        } catch (IOException e) {
            return null;
        }
    }

    private static Path graphicsApiFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("graphics-api");
    }

    /** The saved graphics API, or {@code default} when none is saved. */
    public static String graphicsApi() {
        try {
            // Stripped so a trailing newline in a hand-edited or pack-shipped file still compares
            // equal to "vulkan" or "default".
            return Files.readString(graphicsApiFile()).strip();
        } catch (IOException e) {
            return "default";
        }
    }

    /** Whether a graphics API has been saved. */
    public static boolean graphicsApiSaved() {
        return Files.exists(graphicsApiFile());
    }

    /**
     * Saves the graphics API. Choosing Vulkan after a failure, or any choice while a retry is
     * pending, finishes the switch.
     */
    public static void setGraphicsApi(String api) {
        try {
            Files.createDirectories(graphicsApiFile().getParent());
            // If this write fails, the method returns before finishSwitch, so the marker state
            // survives.
            Files.writeString(graphicsApiFile(), api);
        } catch (IOException ignored) {
            return;
        }
        // Example: with the marker at "vulkan-failed", choosing "vulkan" sets it to "checked", so
        // failed() turns false and preferVulkan applies Vulkan again. With the marker at "sodium",
        // any choice ends the retry.
        if (("vulkan".equals(api) && failed()) || sodiumRetryPending()) finishSwitch();
    }

    /**
     * True if {@code t} or one of its causes has a render frame above the event pump.
     */
    public static boolean renderCrash(Throwable t) {
        // The depth cap of 32 also stops a cause chain that loops. Frames are read from the
        // innermost outward, and reaching a pump frame ends only the current throwable; its cause
        // is still scanned.
        for (int depth = 0; t != null && depth < 32; t = t.getCause(), depth++)
            for (var frame : t.getStackTrace()) {
                // frames below the event pump don't count
                if (eventPump(frame.getClassName(), frame.getMethodName())) break;
                // Only the class name is tested, by substring, so any frame inside a matching
                // package counts.
                if (renderFrame(frame.getClassName())) return true;
            }
        return false;
    }

    /**
     * {@link #renderCrash} over the lines of a crash report, up to the detailed walkthrough.
     */
    public static boolean renderCrashReport(List<String> report) {
        // belowPump plays the role of the break in renderCrash. Once a pump frame is seen, the
        // rest of that trace is ignored until the next "Caused by:".
        var belowPump = false;
        for (var line : report) {
            // only the stack trace before the walkthrough counts
            if (line.startsWith("A detailed walkthrough")) break;
            // each cause starts a new trace
            if (line.startsWith("Caused by:")) belowPump = false;
            var frame = STACK_FRAME.matcher(line);
            // Message lines, "Caused by:" headers and anything else that is not a frame are passed
            // over.
            if (belowPump || !frame.find()) continue;
            if (eventPump(frame.group(1), frame.group(2))) belowPump = true;
            else if (renderFrame(frame.group(1))) return true;
        }
        return false;
    }

    private static boolean renderFrame(String className) {
        // Lowercased first, so a name containing "Vulkan" or "Blaze3D" in any case matches.
        var cls = className.toLowerCase(Locale.ROOT);
        return cls.contains("vulkan") || cls.contains("blaze3d") || cls.contains("renderpearl");
    }

    private static boolean eventPump(String className, String method) {
        // && binds tighter than ||. Every SDLEvents class counts, but a GLFW frame counts only
        // when its method name contains "Events".
        return className.startsWith("org.lwjgl.sdl.SDLEvents")
                || className.equals("org.lwjgl.glfw.GLFW") && method.contains("Events");
    }

    private static Path vulkanStartFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("vulkan-start");
    }

    /** The previous launch was on Vulkan and died before {@link #markStartClean} erased this file. */
    public static boolean vulkanStartUnfinished() {
        // Only the file's existence is tested; its content is always empty.
        return Files.exists(vulkanStartFile());
    }

    /**
     * Creates the marker of a Vulkan startup in progress, or removes it.
     */
    public static void markVulkanStart(boolean vulkan) {
        try {
            if (!vulkan) {
                // deleteIfExists makes clearing safe when no start was marked.
                Files.deleteIfExists(vulkanStartFile());
                return;
            }
            Files.createDirectories(vulkanStartFile().getParent());
            Files.writeString(vulkanStartFile(), "");
        } catch (IOException ignored) {}
    }

    /**
     * Clears the Vulkan start marker and the unclean-start flag in options.txt.
     */
    public static void markStartClean() {
        // The start marker is cleared first, so it is gone even when options.txt cannot be read
        // below.
        markVulkanStart(false);
        try {
            var options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            var lines = Files.readAllLines(options);
            // Only the first exact match is replaced. A missing or already clean line leaves the
            // file unwritten.
            var idx = lines.indexOf(LAUNCH_PHASE.trim());
            if (idx < 0) return;
            lines.set(idx, "startedCleanly:true");
            Files.write(options, lines);
        } catch (Throwable ignored) {}
    }

    /**
     * Whether the game starts on Vulkan this session. A Vulkan start that didn't finish last time
     * is recorded as a failure and the API reset to default.
     */
    public static boolean vulkanAtStartup() {
        // The first answer is cached, so later calls in the same session return it even after the
        // files change.
        if (vulkanAtStartup == null) {
            var api = graphicsApi();
            var vulkan = "vulkan".equals(api);
            var unclean = false;
            var startFailed = false;
            try {
                var options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
                var exists = Files.exists(options);
                // Without an options.txt, the shipped pack defaults are read in its place, and
                // they may be empty.
                var lines = exists ? Files.readAllLines(options) : packOptions();
                // Pack defaults that contain startedCleanly:false also make the start unclean and
                // so block Vulkan this session. They never count as a failed start, though,
                // because the file has to exist for that.
                unclean = lines.contains(LAUNCH_PHASE);
                // an unclean file identical to the shipped defaults doesn't prove the game ran
                startFailed = unclean && exists && !lines.equals(packOptions());
            } catch (IOException ignored) {}
            // All three conditions are needed: Vulkan was saved, a real options file shows an
            // unfinished run, and the vulkan-start file was never cleared by markStartClean.
            if (vulkan && startFailed && vulkanStartUnfinished()) {
                markFailed("last game startup did not finish");
                // The marker is now "vulkan-failed" and the API is not vulkan, so setGraphicsApi
                // does not call finishSwitch, and the failure stands.
                setGraphicsApi("default");
            }
            // A reset implies unclean, so a reset session never starts on Vulkan, even though
            // vulkan still holds the old value.
            vulkanAtStartup = vulkan && !unclean;
            // The file is recreated for every Vulkan session, and markStartClean deletes it once
            // startup completes.
            if (vulkanAtStartup) markVulkanStart(true);
        }
        return vulkanAtStartup;
    }

    /**
     * Explains why Streamproof can't work on Vulkan and how to switch to OpenGL.
     */
    public static String streamproofOnVulkan() {
        // Made absolute so the message shows full paths to options.txt and mods.
        var gameDir = FabricLoader.getInstance().getGameDir().toAbsolutePath();
        var toOpenGl = "set Graphics Backend to OpenGL in this instance's settings in the OneClient launcher, or change the preferredGraphicsBackend line in " + gameDir.resolve("options.txt") + " to preferredGraphicsBackend:\"opengl\"";
        return "Streamproof can't hide overlays from stream capture on Vulkan, so they would show up on stream. Switch the graphics API to OpenGL or remove Streamproof from " + gameDir.resolve("mods") + ". To switch to OpenGL, " + toOpenGl + ".";
    }

    /** Ids of all loaded mods and the ids they provide. */
    private static List<String> modIds() {
        var out = new ArrayList<String>();
        for (var mod : FabricLoader.getInstance().getAllMods()) {
            out.add(mod.getMetadata().getId());
            // Provided ids are included, so a mod that provides "yosbr" or "config_manager" is
            // treated like that mod.
            out.addAll(mod.getMetadata().getProvides());
        }
        return out;
    }

    /**
     * The first existing source among those the given mods read defaults from: config_manager copies its
     * bundle from modpack_defaults/, yosbr from yosbr/.
     */
    public static Path firstCopied(Path configDir, List<String> modIds, String file) {
        // Mods are tried in the loader's order, and the first existing file wins. Example: with
        // both mods loaded but only modpack_defaults/options.txt present, that file is returned.
        for (var id : modIds) {
            var copied = switch (id) {
                case "yosbr" -> configDir.resolve("yosbr").resolve(file);
                case "config_manager" -> configDir.resolve("modpack_defaults").resolve(file);
                default -> null;
            };
            // Ids other than the two handled ones map to null and are skipped.
            if (copied != null && Files.exists(copied)) return copied;
        }
        return null;
    }

    /**
     * The options.txt a modpack ships through yosbr, config_manager or defaultoptions; empty if none.
     */
    private static List<String> packOptions() throws IOException {
        var loader = FabricLoader.getInstance();
        // yosbr and config_manager copies come first
        var copied = firstCopied(loader.getConfigDir(), modIds(), "options.txt");
        // A yosbr or config_manager copy is taken whole, before any defaultoptions source is
        // considered.
        if (copied != null) return Files.readAllLines(copied);
        // An empty list means "no pack defaults". Callers compare lines against this list, so an
        // empty options.txt also equals it.
        if (!loader.isModLoaded("defaultoptions")) return List.of();
        var extras = loader.getConfigDir().resolve("defaultoptions");
        var extra = extras.resolve("extra").resolve("options.txt");
        // The extra/ copy is used unfiltered, key bindings included.
        if (Files.exists(extra)) return Files.readAllLines(extra);
        // key bindings are left out of the plain defaultoptions file
        var all = extras.resolve("options.txt");
        // Example: a line "key_key.jump:key.keyboard.space" is dropped and every other line is
        // kept.
        return Files.exists(all) ? Files.readAllLines(all).stream().filter(line -> !line.startsWith("key_")).toList() : List.of();
    }

    /** Any non-blank fragment of the {@code polydium.disable} property names the mixin (or a class in it). */
    private static boolean mixinDisabled(String mixin) {
        // Fragments are trimmed and tested by substring, so "vulkan" disables both mixins while
        // "MixinAutoVulkan" disables only MIXIN.
        for (var fragment : System.getProperty("polydium.disable", "").split(","))
            if (!fragment.isBlank() && mixin.contains(fragment.trim())) return true;
        return false;
    }

    /**
     * Copies a graphics-api file shipped by a modpack (through yosbr, config_manager or defaultoptions)
     * into place when none is saved yet.
     */
    private static void carryPackGraphicsApi() throws IOException {
        // An existing saved choice is never overwritten by pack files.
        if (Files.exists(graphicsApiFile())) return;
        var loader = FabricLoader.getInstance();
        var config = loader.getConfigDir();
        var mods = modIds();
        // The path is given relative to the yosbr or modpack_defaults roots.
        var copied = firstCopied(config, mods, "polydium/graphics-api");
        if (copied == null && loader.isModLoaded("defaultoptions")) {
            var nested = "defaultoptions/extra/polydium/graphics-api";
            // The defaultoptions extra folder is tried first, then the same nested path as shipped
            // through yosbr or config_manager under a "config/" prefix.
            copied = Files.exists(config.resolve(nested)) ? config.resolve(nested)
                    : firstCopied(config, mods, "config/" + nested);
        }
        if (copied == null) return;
        Files.createDirectories(graphicsApiFile().getParent());
        Files.copy(copied, graphicsApiFile());
    }

    /**
     * Writes the preferred graphics backend into options.txt before the game reads it: the saved API,
     * or Vulkan the first time this machine is found eligible.
     */
    private static void preferVulkan() throws IOException {
        // With the mixin disabled, no file is read or written at all.
        if (mixinDisabled(MIXIN)) return;
        // Runs before graphicsApi is read, so a pack's choice takes effect on this very launch.
        carryPackGraphicsApi();
        // settle the previous launch's crash evidence first
        cleanNonRenderStartupCrash();
        // Runs before the marker is read for retry, so a "sodium" state set here is honoured in
        // this same call.
        recheckStartupFailure();

        // glLoadCrash writes this process's pid, so later calls return this stored flag instead of
        // checking again.
        glLoadCrashed = glLoadCrash();
        // After a recorded failure, an OpenGL load crash does not force Vulkan again.
        if (glLoadCrashed && !failed()) switchAfterGlLoadCrash();

        // Evaluated before any marker change, so a later write in this method doesn't cancel an
        // Iris retry already granted.
        var irisRetry = irisRetryDue();
        // The "done" and "sodium" states, like an Iris retry, reopen a decision that was already
        // made.
        var retry = irisRetry || "done".equals(markerState()) || sodiumRetryPending();
        // Example: a "no" marker written 10 days ago while the GPU is not known to be eligible
        // counts as decided, but at 40 days it is decided afresh. Switched states count as decided
        // regardless of age.
        var decided = !retry && Files.exists(marker()) && (switched()
                // a decision against Vulkan expires after 30 days
                || !Boolean.TRUE.equals(vulkanEligible())
                && Files.getLastModifiedTime(marker()).toInstant()
                        .isAfter(Instant.now().minus(Duration.ofDays(30))));
        var options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        // For a dangling symbolic link, the method stops rather than replace the link with a
        // regular file.
        if (Files.isSymbolicLink(options) && !Files.exists(options)) return;
        var lines = new ArrayList<String>();
        if (Files.exists(options)) {
            // Resolved so that writes, and the temporary file beside them, go to the link's
            // target.
            options = options.toRealPath();
            lines.addAll(Files.readAllLines(options));
        }

        var pack = packOptions();
        // absent means there is neither a file nor pack defaults, so the options would be created
        // from scratch.
        var absent = !Files.exists(options) && pack.isEmpty();
        if (absent && mixinDisabled(CLEANUP_MIXIN)) return;
        // options.txt differs from the shipped defaults
        var saved = !lines.isEmpty() && !lines.equals(pack);
        // a missing options.txt starts from the shipped defaults
        if (!Files.exists(options)) lines.addAll(pack);

        // A file without a version: line counts as version 0.
        var version = 0;
        int backend = -1;
        // One pass records the version and the last backend line. It stops when a
        // startedCleanly:false line survived cleanNonRenderStartupCrash.
        for (var i = 0; i < lines.size(); i++) {
            var line = lines.get(i);
            if (line.startsWith("version:")) {
                // A non-numeric value throws here, which the constructor's catch turns into
                // skipping the whole step.
                version = Integer.parseInt(line.substring("version:".length()).trim());
            } else if (line.startsWith(KEY)) {
                backend = i;
            } else if (line.trim().equals(LAUNCH_PHASE.trim())) {
                // the last startup didn't finish: leave the options alone
                return;
            }
        }
        // Read after carryPackGraphicsApi and the failure rechecks, so it reflects both.
        var api = graphicsApi();
        // a saved Vulkan that failed isn't applied again
        var apiUsable = !"vulkan".equals(api) || !failed();
        // a backend other than default is already set
        var backendInFile = backend >= 0 && !lines.get(backend).contains("default");
        // the saved API replaces the backend in shipped defaults
        var savedOverPack = apiUsable && backendInFile && !Files.exists(options) && Files.exists(graphicsApiFile());
        // Example: an existing file at version:3000 is left untouched unless a saved API must
        // replace a pack backend. Empty lines, meaning no file and no pack, pass this check.
        if (!savedOverPack && !lines.isEmpty() && version < BACKEND_FIX_VERSION) return;
        // Example: with no options.txt, no pack, and graphics-api "opengl", this writes
        // preferredGraphicsBackend:"opengl". A file the user has changed only takes the saved API
        // while a switch is pending.
        if (savedOverPack || (apiUsable && (!saved || switchPending()) && !backendInFile && !"default".equals(api))) {
            writeBackend(options, lines, backend, api);
            // Applying a saved choice also completes a pending retry.
            if (retry) finishSwitch();
            return;
        }
        // A non-default backend that is already set is always respected.
        if (backendInFile) {
            if (retry) finishSwitch();
            // write out the shipped defaults if there's no options file yet
            if (!Files.exists(options)) writeOptions(options, lines);
            return;
        }
        // Everything above still ran for decided machines; only the automatic choice below is
        // skipped.
        if (decided) return;

        // Vulkan only on Apple silicon or a GPU recorded as discrete; null while unknown
        var vulkan = vulkanEligible();
        // Unknown eligibility writes no marker, so the choice is made again on a later launch once
        // the GPU is recorded.
        if (vulkan == null) return;
        if (retry) finishSwitch();

        Files.createDirectories(marker().getParent());
        // The empty text means Vulkan was picked and not yet confirmed; "no" records the decision
        // against it.
        Files.writeString(marker(), vulkan ? "" : "no");
        if (!vulkan) return;
        // The Iris retry is used up once Vulkan is chosen again.
        if (irisRetry) Files.writeString(irisRetryFile(), "");
        writeBackend(options, lines, backend, "vulkan");
    }

    /** Replaces the backend line with {@code api} and writes the file. */
    private static void writeBackend(Path options, List<String> lines, int backend, String api) throws IOException {
        // Computed before lines changes, since adding the version line would make lines non-empty.
        var created = lines.isEmpty() && !Files.exists(options);
        // A new file gets a version line, so the BACKEND_FIX_VERSION check lets it through on
        // later launches.
        if (lines.isEmpty()) lines.add("version:" + BACKEND_FIX_VERSION);
        // The old line is removed and the new one appended, so the backend line ends up last. A
        // non-negative backend implies that lines were not empty, so nothing was inserted before
        // it.
        if (backend >= 0) lines.remove(backend);
        lines.add(KEY + '"' + api + '"');
        writeOptions(options, lines);
        // Copied, because removeCreatedOptions compares this snapshot against the file as it is
        // later.
        if (created) createdOptions = List.copyOf(lines);
    }

    private static void writeOptions(Path options, List<String> lines) throws IOException {
        // The temporary file sits in the same directory, so ATOMIC_MOVE stays within one file
        // system, and the finally block removes it if the write or move fails.
        var tmp = options.resolveSibling("options.txt.polydium");
        try {
            Files.write(tmp, lines);
            Files.move(tmp, options, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static Path irisRetryFile() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("iris-retry");
    }

    /**
     * After a failure, an Iris user without a shader pack gets one Vulkan retry.
     */
    private static boolean irisRetryDue() {
        // All four must hold: a failure is recorded, the iris mod is loaded, no earlier Iris retry
        // was used, and no external shader pack is on.
        return failed() && irisLoaded && !Files.exists(irisRetryFile()) && !irisShadersOn();
    }

    /**
     * Deletes the options.txt this session created if it is still unchanged.
     */
    public static void removeCreatedOptions() {
        // The field is cleared before any file work, so only one deletion attempt is ever made.
        var created = createdOptions;
        if (created == null) return;
        createdOptions = null;
        try {
            var options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            // Any change the game made to the file, however small, keeps it.
            if (created.equals(Files.readAllLines(options))) Files.delete(options);
        } catch (IOException ignored) {}
    }

    /**
     * Whether to pick Vulkan: forced by {@code polydium.vulkanEligible}, always on Apple silicon Macs,
     * otherwise the recorded discrete GPU flag, or {@code null} when none is recorded.
     */
    public static Boolean vulkanEligible() {
        var override = System.getProperty("polydium.vulkanEligible");
        // parseBoolean returns false for anything other than "true", so any other value forces
        // Vulkan off.
        if (override != null) return Boolean.parseBoolean(override);
        // Both system properties must match: os.name starting with "Mac" and os.arch equal to
        // "aarch64".
        var mac = System.getProperty("os.name", "").startsWith("Mac") && "aarch64".equals(System.getProperty("os.arch"));
        return mac ? Boolean.TRUE : discreteGpu();
    }

    /** Whether Iris has an external shader pack enabled. */
    private static boolean irisShadersOn() {
        var iris = new Properties();
        try (var in = Files.newInputStream(FabricLoader.getInstance().getConfigDir().resolve("iris.properties"))) {
            iris.load(in);
        } catch (IOException e) {
            return false;
        }
        var pack = iris.getProperty("shaderPack", "");
        // A missing enableShaders counts as on. Example: shaderPack=(internal) or an empty pack
        // gives false.
        return !"false".equals(iris.getProperty("enableShaders")) && !pack.isEmpty() && !"(internal)".equals(pack);
    }

    /** The options line left behind by a startup that didn't finish. */
    private static final String LAUNCH_PHASE = "startedCleanly:false";

    /**
     * Marks the last start clean when it crashed for a reason unrelated to rendering: a startup crash
     * report without render frames, or a native out-of-memory crash when there is no report.
     */
    private static void cleanNonRenderStartupCrash() throws IOException {
        // The modification time of options.txt stands in for when the unfinished launch last wrote
        // it.
        var options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        var startedAt = modified(options);
        if (startedAt == null || !Files.readAllLines(options).contains(LAUNCH_PHASE)) return;
        // Only reports newer than that time count. Instant.MAX means there is no upper bound.
        var report = newestReport(startedAt, Instant.MAX);
        // A report decides the case when one exists. Without one, only an out-of-memory native log
        // marks the start clean.
        if (report != null ? nonRenderStartupCrash(report, Instant.MAX) : nativeOutOfMemory(startedAt)) markStartClean();
    }

    private static boolean nativeOutOfMemory(Instant startedAt) {
        for (var report : nativeCrashes()) {
            var at = modified(report);
            if (at == null || at.isBefore(startedAt)) continue;
            try {
                // ISO-8859-1 maps every byte to a character, so decoding a binary or mixed log
                // never fails.
                var text = new String(Files.readAllBytes(report), StandardCharsets.ISO_8859_1);
                if (text.contains("There is insufficient memory for the Java Runtime Environment to continue")) return true;
            } catch (IOException ignored) {}
        }
        return false;
    }

    /**
     * Switches to Vulkan after the OpenGL driver failed to load, unless a backend is already set.
     */
    private static void switchAfterGlLoadCrash() throws IOException {
        // The caller only runs after glLoadCrash found options.txt with the unfinished-start line,
        // so the file exists here.
        var options = FabricLoader.getInstance().getGameDir().resolve("options.txt").toRealPath();
        var lines = new ArrayList<>(Files.readAllLines(options));
        var backend = -1;
        // The last matching line is kept, the same as in preferVulkan.
        for (var i = 0; i < lines.size(); i++) if (lines.get(i).startsWith(KEY)) backend = i;
        if (backend >= 0 && !lines.get(backend).contains("default")) return;
        LoggerFactory.getLogger("polydium/vulkan")
                .warn("Last startup crashed loading the OpenGL driver: switching to Vulkan");
        // lines is non-empty here, so writeBackend adds no version line and does not record the
        // file as created.
        writeBackend(options, lines, backend, "vulkan");
    }

    /**
     * Whether the previous process left a native crash log mentioning {@code SDL_GL_LoadLibrary} during
     * an unfinished startup. Checked once per process.
     */
    private static boolean glLoadCrash() throws IOException {
        // The file holds the pid of the process that last checked. A matching pid means the check
        // has already run in this process.
        var pidFile = marker().resolveSibling("last-pid");
        var last = Files.exists(pidFile) ? java.nio.file.Files.readString(pidFile).trim() : "";
        var pid = Long.toString(ProcessHandle.current().pid());
        if (last.equals(pid)) return glLoadCrashed;
        Files.createDirectories(pidFile.getParent());
        Files.writeString(pidFile, pid);

        var options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        var started = modified(options);
        // Requires a previous pid, an options.txt and the unfinished-start line still present.
        if (last.isEmpty() || started == null || !Files.readAllLines(options).contains(LAUNCH_PHASE.trim())) return false;

        var names = new java.util.HashSet<String>();
        names.add("hs_err_pid" + last + ".log");
        var override = errorFile();
        // Example: -XX:ErrorFile=jvm_%p.log with a previous pid of 1234 gives jvm_1234.log.
        if (override != null) names.add(override.getFileName().toString()
                .replace("%p", last).replace("%%", "%"));
        for (var report : nativeCrashes()) {
            var modified = modified(report);
            // Only logs named for the previous pid and written after options.txt was last modified
            // count.
            if (!names.contains(report.getFileName().toString()) || modified == null || modified.isBefore(started))
                continue;
            // ISO-8859-1 decodes any bytes, so invalid UTF-8 around the signature can't hide it
            var text = new String(java.nio.file.Files.readAllBytes(report), java.nio.charset.StandardCharsets.ISO_8859_1);
            if (text.contains("SDL_GL_LoadLibrary")) return true;
        }
        return false;
    }

    /**
     * Once per failure reset to Default: when the crash report behind it is a startup crash unrelated
     * to rendering and exactly one launch happened between the report and the failure, Vulkan is retried.
     */
    private static void recheckStartupFailure() throws IOException {
        // The done file is written before any analysis, so even if a later step throws, each
        // failure is examined only once.
        var done = crashRecheckFile();
        var irisShaders = FabricLoader.getInstance().isModLoaded("iris") && irisShadersOn();
        if (!failed() || !"default".equals(graphicsApi()) || Files.exists(done) || irisShaders) return;
        Files.writeString(done, "");

        // The marker's modification time marks when the failure was recorded.
        var failedAt = Files.getLastModifiedTime(marker()).toInstant();
        // a failure that was already rechecked is skipped
        var recheck = marker().resolveSibling("crash-recheck");
        var seen = modified(recheck);
        // A crash-recheck time within 5 seconds of the failure means markFailed set both together.
        if (seen != null && java.time.Duration.between(failedAt, seen).abs().compareTo(Duration.ofSeconds(5)) < 0)
            return;

        // The newest crash report strictly before the failure.
        var report = newestReport(Instant.MIN, failedAt);
        if (report == null) return;

        var reported = modified(report);
        // count the launches rotated into log archives between the report and the failure
        var launchedAt = ProcessHandle.current().info().startInstant().orElse(Instant.MAX);
        var before = Collections.min(List.of(failedAt.plus(Duration.ofSeconds(5)), launchedAt));
        var afterCrash = 0L;
        // Only archives with the date-and-counter naming count; other .log.gz files are ignored.
        for (var log : files(logDirs(), "", ".log.gz")) {
            if (!LAUNCH_LOG.matcher(log.getFileName().toString()).matches()) continue;
            var start = modified(log);
            if (start != null && start.isAfter(reported) && start.isBefore(before)) afterCrash++;
        }
        // Example: zero or two archives between the report and the failure means the report cannot
        // be tied to the failed launch, and nothing changes.
        if (afterCrash != 1 || !nonRenderStartupCrash(report, failedAt)) return;

        LoggerFactory.getLogger("polydium/vulkan").info(
                "Retrying Vulkan: {} was not a render crash", report.getFileName());
        // Setting "sodium" makes the retry check in preferVulkan see this launch as a retry right
        // away.
        Files.writeString(marker(), "sodium");
    }

    private static Path newestReport(Instant after, Instant before) {
        Path newest = null;
        // Both bounds are exclusive, and the search starts at after, so only reports strictly
        // between the bounds can win.
        var newestAt = after;
        for (var report : files(crashDirs(), "crash-", "-client.txt")) {
            var at = modified(report);
            if (at != null && at.isBefore(before) && at.isAfter(newestAt)) {
                newest = report;
                newestAt = at;
            }
        }
        return newest;
    }

    /**
     * A complete crash report from game startup, without render frames and not followed by a native
     * crash before {@code before}.
     */
    private static boolean nonRenderStartupCrash(Path report, Instant before) throws IOException {
        // A native crash between the report and before means the process died natively afterwards,
        // so the Java report is not trusted.
        var at = modified(report);
        if (at == null || nativeCrashes().stream().map(EarlyVulkan::modified)
                .anyMatch(n -> n != null && n.isAfter(at) && n.isBefore(before)))
            return false;

        var lines = Files.readAllLines(report);
        // Without the full walkthrough header the report is treated as incomplete.
        var walkthrough = lines.indexOf("A detailed walkthrough of the error, its code path and all known details is as follows:");
        if (walkthrough < 0) return false;
        // At least one stack frame has to appear before the walkthrough.
        if (lines.subList(0, walkthrough).stream().noneMatch(line -> STACK_FRAME.matcher(line).find())) return false;
        // Either the report's description or a constructor frame of the game's main client class
        // marks a startup crash.
        var startup = lines.stream().anyMatch(l -> l.equals("Description: Initializing game")
                || l.contains("net.minecraft.client.Minecraft.<init>"));
        return startup && !renderCrashReport(lines);
    }

    /**
     * Files in {@code dirs} whose names have the given prefix and suffix; unreadable directories are skipped.
     */
    private static List<Path> files(Set<Path> dirs, String prefix, String suffix) {
        var out = new ArrayList<Path>();
        for (var dir : dirs) {
            // Also catching RuntimeException covers unchecked I/O errors raised while the listing
            // stream is read.
            try (var stream = Files.list(dir)) {
                stream.filter(file -> {
                    var name = file.getFileName().toString();
                    return name.startsWith(prefix) && name.endsWith(suffix);
                }).forEach(out::add);
            } catch (IOException | RuntimeException ignored) {}
        }
        return out;
    }

    /**
     * Any error gives null, which every caller treats as a missing file.
     */
    private static Instant modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toInstant();
        } catch (IOException e) {
            return null;
        }
    }

    private static Set<Path> logDirs() {
        var dirs = new LinkedHashSet<Path>();
        // The game directory and the working directory, normalized, so the set holds just one
        // entry when they are the same.
        for (var root : List.of(FabricLoader.getInstance().getGameDir(), Path.of(""))) {
            dirs.add(root.toAbsolutePath().normalize().resolve("logs"));
        }
        return dirs;
    }

    private static Set<Path> crashDirs() {
        var dirs = new LinkedHashSet<Path>();
        for (var root : List.of(FabricLoader.getInstance().getGameDir(), Path.of(""))) {
            root = root.toAbsolutePath().normalize();
            dirs.add(root.resolve("crash-reports"));
            // The root itself is listed because the JVM writes hs_err files to the working
            // directory by default.
            dirs.add(root);
        }
        return dirs;
    }

    /** Native crash logs under the JVM's default name, plus those matching any -XX:ErrorFile pattern. */
    private static List<Path> nativeCrashes() {
        var dirs = crashDirs();
        var override = errorFile();
        // crashDirs returns a new set on each call, so adding to it here changes nothing else.
        if (override != null && override.getParent() != null) dirs.add(override.getParent());
        var out = new java.util.LinkedHashSet<>(files(dirs, "hs_err_pid", ".log"));
        if (override != null) {
            var name = override.getFileName().toString();
            var placeholderAt = name.indexOf('%');
            var prefix = placeholderAt < 0 ? name : name.substring(0, placeholderAt);
            // Example: "jvm_%p.log" gives prefix "jvm_" and suffix ".log". Math.min keeps a
            // trailing '%' from indexing past the end.
            var suffix = placeholderAt < 0 ? "" : name.substring(Math.min(name.length(), name.lastIndexOf('%') + 2));
            for (var report : files(dirs, prefix, suffix)) {
                var reportName = report.getFileName().toString();
                // A pattern that starts with % leaves the prefix empty, so the part before the
                // suffix must then be all digits: "1234.log" is accepted but "notes.log" is not.
                if (!prefix.isEmpty() || reportName.length() > suffix.length()
                        && reportName.substring(0, reportName.length() - suffix.length()).chars().allMatch(Character::isDigit))
                    out.add(report);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * The first valid path given by {@code -XX:ErrorFile=} on the command line, if any.
     */
    private static Path errorFile() {
        for (var arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-XX:ErrorFile=")) {
                try {
                    // A relative path is resolved against the working directory. An invalid one is
                    // skipped and the next argument is tried.
                    return Path.of(arg.substring("-XX:ErrorFile=".length())).toAbsolutePath().normalize();
                } catch (InvalidPathException ignored) {}
            }
        }
        return null;
    }

    public static boolean isDiscreteName(String gpu) {
        // "(tm)" and "(r)" become spaces and runs of whitespace collapse, so "x(TM)  y" becomes "x
        // y" before matching.
        var g = gpu.toLowerCase(Locale.ROOT).replaceAll("\\((tm|r)\\)", " ").replaceAll("\\s+", " ").strip();
        return g.contains("nvidia") || g.contains("geforce") || DISCRETE_RADEON.matcher(g).find() || DISCRETE_ARC.matcher(g).find();
    }

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) {
        // Any request to create an object through this adapter fails.
        throw new UnsupportedOperationException("polydium-early is not a language adapter");
    }
}
