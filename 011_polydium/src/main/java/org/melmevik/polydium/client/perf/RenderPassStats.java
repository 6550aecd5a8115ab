package org.melmevik.polydium.client.perf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measurement taps for Vulkan render passes, counted from the CPU side: passes begun, pass
 * merges, and the code locations that split or refused a merge, collected for five seconds and
 * reported as a ranked histogram. Gated behind {@code -Dpolydium.passStats=true}.
 */
public final class RenderPassStats {
    /** Off by default: the attribution walk costs a stack walk per split. */
    public static final boolean ENABLED = Boolean.getBoolean("polydium.passStats");

    private static final Logger LOGGER = LoggerFactory.getLogger("polydium/perf");
    private static final long REPORT_NANOS = 5_000_000_000L;
    private static final int TOP = 15;
    private static final Map<String, int[]> SPLITS = new HashMap<>();
    private static long lastReport = System.nanoTime();
    private static int submits;
    private static int begun;
    private static int merged;

    private RenderPassStats() {
    }

    public static void begun() {
        begun++;
    }

    public static void merged() {
        merged++;
    }

    /**
     * Attribute a pass split to the encoder method that forced it and the first non-Mojang
     * frame below. The pass label is supplied lazily.
     */
    public static void split(Supplier<String> before) {
        String callSite = StackWalker.getInstance().walk(frames -> {
            String engineMethod = null;
            Iterator<StackWalker.StackFrame> iterator = frames.iterator();
            while (iterator.hasNext()) {
                var frame = iterator.next();
                String className = frame.getClassName();
                String methodName = frame.getMethodName();
                if (methodName.contains("polydium$")
                        || className.endsWith("RenderPassStats")) {
                    // Skip injected methods and this class itself.
                } else if (className.endsWith("VulkanCommandEncoder")) {
                    if (!methodName.equals("commandBuffer") && !methodName.equals("memoryBarrier")) {
                        engineMethod = methodName;
                    }
                } else if (className.startsWith("com.mojang.")) {
                    // Blaze3D plumbing: keep looking for the caller.
                } else {
                    return engineMethod + " <- "
                            + simpleName(className) + "." + methodName + ":" + frame.getLineNumber();
                }
            }
            return engineMethod + " <- ?";
        });
        count(callSite + " after '" + before.get() + "'");
    }

    /** Count a refused merge: prior pass, next pass, and why. */
    public static void refused(Supplier<String> before, Supplier<String> next, String reason) {
        count("refused (" + reason + "): '" + before.get() + "' -> '" + next.get() + "'");
    }

    public static void submit() {
        submits++;
        long now = System.nanoTime();
        if (now - lastReport < REPORT_NANOS) {
            return;
        }

        var sb = new StringBuilder(String.format(
                "Vulkan passes per submit: %.1f begun, %.1f merged, over %d submits",
                (double) begun / submits, (double) merged / submits, submits
        ));
        SPLITS.entrySet().stream()
                .sorted((a, b) -> b.getValue()[0] - a.getValue()[0])
                .limit(TOP)
                .forEach(e -> sb.append(String.format(
                        "%n  %6.2f/submit  %s", (double) e.getValue()[0] / submits, e.getKey()
                )));
        LOGGER.info(sb.toString());
        SPLITS.clear();
        lastReport = now;
        submits = 0;
        begun = 0;
        merged = 0;
    }

    private static void count(String key) {
        SPLITS.computeIfAbsent(key, k -> new int[1])[0]++;
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
