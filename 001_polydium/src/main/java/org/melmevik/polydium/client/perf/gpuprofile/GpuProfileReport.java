/*
 * Turns a finished GpuProfileSession into a text report and a JSON report under the game
 * directory, and returns a short summary for the caller to show. write first rejects captures with
 * no frames read back, no timed calls or all-zero timestamps. It then builds three row lists: per
 * pass-and-pipeline key, per render pass (joined into pass groups when any merges were recorded),
 * and per namespace, rolled up from the key rows. Every row gives time as milliseconds per frame,
 * averaged over all frames read back, and share as a percentage of measured call time, so the
 * three tables compare directly.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import net.fabricmc.loader.api.FabricLoader;

/** Renders a finished session as a human-readable table and a JSON twin. */
final class GpuProfileReport {
    /** Rows of the per-pipeline table in the text report; the JSON report keeps the rest. */
    private static final int TOP_ROWS = 80;
    /** Namespace for rows that cannot be charged to a single mod. */
    static final String UNATTRIBUTED = "(unattributed)";
    /**
     * Local time to the second; the .txt and .json of one capture share the stem built from it.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private GpuProfileReport() {
    }

    /**
     * One table line. {@code pass} and {@code label} are blank for namespace rows; {@code maxMs}
     * is NaN when no single frame can be quoted (namespace and pass-group rows).
     */
    record Row(String pass, String label, String namespace, double avgMs, double share, double maxMs,
               double callsPerFrame, double drawsPerFrame) {
    }

    /** @param id an interned pass or key id */
    interface Name {
        /**
         * write passes lambdas that resolve the id through keyStrings, either directly or via the
         * string indexes stored in keyParts.
         */
        String of(int id);
    }

    /** Writes the report files and returns a summary, or the reason no report was written. */
    static String write(GpuProfileSession s, List<String> keyStrings, List<long[]> keyParts) throws IOException {
        // Clamped to at least 1 so the per-frame divisions below can never divide by zero; a
        // zero-frame capture still returns early on the next check.
        int frames = Math.max(1, s.frames);
        double measuredMs = avgMs(s.measured);
        if (s.frames == 0) {
            return String.format(Locale.ROOT, "GPU profile failed: no frame's GPU timestamps became available "
                    + "(%d recorded, %d skipped). No report was written.", s.recordedFrames, s.skippedFrames);
        }
        if (s.samples == 0) {
            return String.format(Locale.ROOT, "GPU profile failed: %d frames read back, but no GPU call "
                    + "was timed in any of them. No profiler hook saw a draw on this renderer. "
                    + "No report was written.", s.frames);
        }
        // percentileMs at 1.0 is the largest frame span, so this fails only when measured call
        // time and every frame span are both zero.
        if (measuredMs == 0.0 && percentileMs(s.gpuSpans, 1.0) == 0.0) {
            return String.format(Locale.ROOT, "GPU profile failed: %d frames read back, but every GPU "
                            + "timestamp was zero (%s, %s). This driver does not report usable GPU timings. "
                            + "No report was written.", s.frames,
                    s.environment.get("gpu"), s.environment.get("driver"));
        }
        // A key id indexes keyParts, whose entry holds the pass string index at [0] and the
        // pipeline label string index at [1]; both resolve through keyStrings.
        List<Row> byKey = rows(s.byKey, frames, measuredMs, id -> keyStrings.get((int) keyParts.get(id)[0]),
                id -> keyStrings.get((int) keyParts.get(id)[1]), s.passLevel);
        // Pass ids index keyStrings directly; once any merge is recorded, passes are joined into
        // groups instead. The label is blank either way.
        List<Row> byPass = s.passGroups.isEmpty()
                ? rows(s.byPass, frames, measuredMs, keyStrings::get, id -> "", false)
                : groupedPasses(s, frames, measuredMs, keyStrings);
        // Built from byKey rather than byPass, so each pipeline is charged to its own namespace
        // instead of its pass's.
        List<Row> byMod = byNamespace(byKey, measuredMs);

        Path dir = FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("gpu-profiles");
        Files.createDirectories(dir);
        String stem = "gpu-" + LocalDateTime.now().format(FILE_TIME);
        Path text = dir.resolve(stem + ".txt");
        Files.writeString(text, text(s, frames, measuredMs, byPass, byKey, byMod), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve(stem + ".json"),
                json(s, frames, measuredMs, byPass, byKey, byMod), StandardCharsets.UTF_8);

        StringBuilder summary = new StringBuilder();
        summary.append(String.format(Locale.ROOT,
                "GPU profile: %d frames, measured GPU work %.2f ms/frame, first-to-last stamp span %.2f ms "
                        + "(p99 %.2f, includes GPU idle), present call time %.2f ms",
                s.frames, measuredMs, avgMs(s.gpuSpans), percentileMs(s.gpuSpans, 0.99), avgMs(s.presentWaits)));
        if (s.passLevel) {
            summary.append("\nApple GPU: times are per render pass; per-pipeline rows are not per-draw.");
        }
        // Only the five slowest passes are listed, because byPass comes back sorted by descending
        // avgMs.
        for (int i = 0; i < Math.min(5, byPass.size()); i++) {
            Row row = byPass.get(i);
            summary.append(String.format(Locale.ROOT, "\n  %5.2f ms  %4.1f%%  %s", row.avgMs, row.share, row.pass));
        }
        summary.append("\nSaved to ").append(text.toAbsolutePath());
        return summary.toString();
    }

    /** Per-frame averages from the totals, however fine the underlying keys. */
    static List<Row> rows(GpuProfileSession.Totals totals, int frames, double measuredMs,
                          Name pass, Name label, boolean passLevel) {
        List<Row> rows = new ArrayList<>();
        // size() is the array capacity, not the number of ids in use, so unused slots are walked
        // and dropped by the calls check. A key whose every sample had a draw count of -1 also has
        // zero calls and gets no row.
        for (int key = 0; key < totals.size(); key++) {
            if (totals.calls[key] == 0) {
                continue;
            }
            String labelName = label.of(key);
            // Example: 30,000,000 ns over 10 frames gives 3.0 ms per frame; with measuredMs at
            // 12.0, share gives 25.0%.
            double avgMs = totals.nanos[key] / 1_000_000.0 / frames;
            // On Apple this row carries the whole pass, whose draws can come from any mod.
            String namespace = passLevel && labelName.equals("(begin pass, attachment clears)")
                    ? UNATTRIBUTED : namespace(pass.of(key), labelName);
            // maxMs can be quoted here because each key's totals are closed once per frame, so its
            // maximum is a real single frame.
            rows.add(new Row(pass.of(key), labelName, namespace, avgMs, share(avgMs, measuredMs),
                    totals.maxFrameNanos[key] / 1_000_000.0,
                    (double) totals.calls[key] / frames, (double) totals.draws[key] / frames));
        }
        // Slowest first; the summary's top five and the TOP_ROWS cut in the text table depend on
        // this order.
        rows.sort(Comparator.comparingDouble(Row::avgMs).reversed());
        return rows;
    }

    /** One row per group of passes joined by {@link GpuProfileSession#mergePasses}. */
    static List<Row> groupedPasses(GpuProfileSession s, int frames, double measuredMs, List<String> keyStrings) {
        GpuProfileSession.Totals totals = s.byPass;
        // A LinkedHashMap keeps groups in the order their first member pass id is met, which
        // decides only ties after the final sort.
        Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
        for (int pass = 0; pass < totals.size(); pass++) {
            if (totals.calls[pass] != 0) {
                // Only passes with at least one call join a group, so the empty slots of the
                // capacity-sized arrays add nothing.
                groups.computeIfAbsent(s.passGroup(pass), k -> new ArrayList<>()).add(pass);
            }
        }
        List<Row> rows = new ArrayList<>();
        groups.forEach((root, passes) -> {
            long nanos = 0;
            long calls = 0;
            long draws = 0;
            // The group's root pass comes first in the joined name.
            StringJoiner joined = new StringJoiner(" + ");
            // Comparing booleans puts false before true, so the root leads. List.sort is stable,
            // so the other passes keep ascending id order.
            passes.sort(Comparator.comparing(pass -> !pass.equals(root)));
            for (int pass : passes) {
                nanos += totals.nanos[pass];
                calls += totals.calls[pass];
                draws += totals.draws[pass];
                joined.add(keyStrings.get(pass));
            }
            // Example: root pass 3 at 40,000,000 ns and pass 7 at 5,000,000 ns over 10 frames give
            // one row named "3's name + 7's name", 4.5 ms per frame, with no max.
            double avgMs = nanos / 1_000_000.0 / frames;
            // The namespace comes from the root pass's name alone, with a blank label.
            rows.add(new Row(joined.toString(), "", namespace(keyStrings.get(root), ""), avgMs,
                    share(avgMs, measuredMs),
                    // Two passes' frame maxima land on frames of their own, so a sum quotes nothing real.
                    passes.size() == 1 ? totals.maxFrameNanos[passes.get(0)] / 1_000_000.0 : Double.NaN,
                    (double) calls / frames, (double) draws / frames));
        });
        rows.sort(Comparator.comparingDouble(Row::avgMs).reversed());
        return rows;
    }

    /** Rolls the per-pipeline rows up by namespace. */
    private static List<Row> byNamespace(List<Row> byKey, double measuredMs) {
        // Per namespace: [0] ms per frame, [1] calls per frame, [2] draws per frame. Adding
        // per-frame averages is valid because every key row was divided by the same frame count.
        Map<String, double[]> sums = new LinkedHashMap<>();
        for (Row row : byKey) {
            double[] sum = sums.computeIfAbsent(row.namespace, k -> new double[3]);
            sum[0] += row.avgMs;
            sum[1] += row.callsPerFrame;
            sum[2] += row.drawsPerFrame;
        }
        List<Row> rows = new ArrayList<>();
        sums.forEach((namespace, sum) ->
                rows.add(new Row("", "", namespace, sum[0], share(sum[0], measuredMs),
                        Double.NaN, sum[1], sum[2])));
        rows.sort(Comparator.comparingDouble(Row::avgMs).reversed());
        return rows;
    }

    /**
     * Buckets one pipeline by mod: the namespace of its label if that is a resource id, else of
     * its pass, else "command encoder" for that pass and "minecraft" for the rest.
     */
    static String namespace(String pass, String label) {
        // Only a leading "shader " prefix is stripped before looking for a resource id.
        if (label.startsWith("shader ")) {
            label = label.substring("shader ".length());
        }
        int colon = label.indexOf(':');
        // A label with a space in it is a sentence, not a resource id.
        if (colon > 0 && label.indexOf(' ') < 0) {
            return label.substring(0, colon);
        }
        colon = pass.indexOf(':');
        if (colon > 0 && pass.indexOf(' ') < 0) {
            return pass.substring(0, colon);
        }
        // Example: pass "main" with label "(begin pass, attachment clears)" has no resource id in
        // either, so it lands in "minecraft".
        return pass.equals("command encoder") ? pass : "minecraft";
    }

    private static double share(double ms, double measuredMs) {
        // A measured total of zero or less gives a 0% share instead of dividing by it.
        return measuredMs <= 0.0 ? 0.0 : ms * 100.0 / measuredMs;
    }

    /**
     * Mean of nanosecond values, summed as a double and returned in milliseconds; an empty list
     * reads 0.
     */
    static double avgMs(LongArrayList values) {
        if (values.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (int i = 0; i < values.size(); i++) {
            sum += values.getLong(i);
        }
        return sum / values.size() / 1_000_000.0;
    }

    static double percentileMs(LongArrayList values, double percentile) {
        if (values.isEmpty()) {
            return 0.0;
        }
        // Sorts a copy, so the series keeps frame order for the JSON per-frame array.
        long[] sorted = values.toLongArray();
        Arrays.sort(sorted);
        // Nearest-rank index ceil(p * n) - 1, clamped to 0..n-1. With n = 5, p = 0.5 gives
        // ceil(2.5) - 1 = 2, the middle value, and p = 1.0 gives n - 1, the maximum.
        int index = (int) Math.min(sorted.length - 1, Math.ceil(percentile * sorted.length) - 1);
        return sorted[Math.max(0, index)] / 1_000_000.0;
    }

    private static String text(GpuProfileSession s, int frames, double measuredMs,
                               List<Row> byPass, List<Row> byKey, List<Row> byMod) {
        StringBuilder out = new StringBuilder();
        out.append("Polydium GPU profile\n====================\n");
        s.environment.forEach((key, value) -> out.append(String.format(Locale.ROOT, "%-12s %s%n", key, value)));
        out.append(String.format(Locale.ROOT, "%-12s %d s requested, %d frames read back (%d recorded, %d skipped, %d over %d samples)%n",
                "capture", s.request.seconds(), s.frames, s.recordedFrames, s.skippedFrames,
                s.overflowFrames, 8192));
        out.append('\n');

        // Average FPS comes from allCpuFrames, a different series from the cpuFrames shown in the
        // CPU frame time row.
        double cpuMs = avgMs(s.allCpuFrames);
        double spanMs = avgMs(s.gpuSpans);
        out.append("Frame                      avg      p50      p99      max\n");
        out.append(stats("CPU frame time", s.cpuFrames));
        out.append(stats("GPU frame span", s.gpuSpans));
        out.append(stats("GPU in measured calls", s.measured));
        out.append(stats("Present call time", s.presentWaits));
        out.append(String.format(Locale.ROOT, "%nPresent call time is wall time spent inside swapchain acquire and present "
                + "(vkAcquireNextImageKHR,%nvkQueuePresentKHR, or the GL buffer swap), per frame in the capture, skipped frames included. It covers vsync and%n"
                + "compositor waits, but also driver work and scheduling inside those calls.%n"));
        out.append("Presented on: ").append(presentThreads(s)).append('\n');
        out.append(String.format(Locale.ROOT, "Incomplete present waits: %d frames, "
                + "whose present was still running %d frames later; they count only the wait seen by then.%n",
                s.incompletePresentFrames, 8));
        // Coverage is measured call time over the mean first-to-last stamp span; a zero span or
        // CPU time prints 0 instead of dividing.
        out.append(String.format(Locale.ROOT, "%nAverage FPS %.1f. Measured calls cover %.1f%% of the GPU span; "
                        + "the rest is GPU idle time between submissions plus work no hook saw.%n%n",
                cpuMs > 0 ? 1000.0 / cpuMs : 0.0, spanMs > 0 ? measuredMs * 100.0 / spanMs : 0.0));

        // The pass and mod tables print every row; only the per-pipeline table stops at TOP_ROWS.
        table(out, "By render pass", byPass, false, Integer.MAX_VALUE);
        table(out, "By mod (pipeline namespace)", byMod, false, Integer.MAX_VALUE);
        table(out, "By render pass and pipeline", byKey, true, TOP_ROWS);

        out.append("Notes\n");
        out.append("- ms are averages per frame over every frame read back, including frames where the row did not run.\n");
        out.append("- % is the share of time spent in measured calls, not of the whole frame.\n");
        out.append("- Each call is bracketed by two timestamps. A timestamp is written once all earlier work has finished, but it does not\n");
        out.append("  hold back later work, so calls do not run in isolation. The next call can start inside a bracket; that part of it\n");
        out.append("  is charged to the earlier call, which then reads high while the next one reads low.\n");
        out.append("- A drawMultipleIndexed, multi-draw, indirect draw or Sodium multi-draw counts as one call; the draws column counts the\n");
        out.append("  draws inside it.\n");
        out.append("- Attachment clears run when a render pass begins and are charged to its \"(begin pass, attachment clears)\" row. Clears the\n");
        out.append("  Vulkan backend defers land in that row of the pass they were folded into, or in a later clear.\n");
        if (s.passLevel) {
            out.append("- This GPU resolves timestamps only at Metal encoder boundaries, so each call is charged the time since the previous\n");
            out.append("  call ended. A render pass's \"(begin pass, attachment clears)\" row carries the whole pass and its draws read about 0.\n");
            out.append("  Trust the render pass table. Idle GPU time lands in the next call.\n");
            out.append("- A pass's draws can come from any mod, so the by-mod table charges its \"(begin pass, attachment clears)\" row\n");
            out.append("  to (unattributed).\n");
            out.append("- Passes Polydium continued in one Vulkan render pass share one Metal encoder, whose time all lands in the first.\n");
            out.append("  The render pass table joins them into one row, named \"first + continued\", with no max ms.\n");
            out.append("  Joins are by name over the whole capture, so a row can also combine passes that never shared a render\n");
            out.append("  pass, only each shared one with a common pass at some point.\n");
        }
        return out.toString();
    }

    private static String presentThreads(GpuProfileSession s) {
        if (s.presentThreads.isEmpty()) {
            return "(no present seen)";
        }
        StringBuilder out = new StringBuilder();
        // Threads are listed in the order they first presented, since the map keeps insertion
        // order.
        s.presentThreads.forEach((thread, frames) -> {
            if (!out.isEmpty()) {
                out.append(", ");
            }
            out.append(String.format(Locale.ROOT, "%s (%d frames)", thread, frames));
        });
        return out.toString();
    }

    private static String stats(String name, LongArrayList values) {
        // Max is found by a scan starting at 0. Avg and percentiles use the same helpers as the
        // JSON series.
        long max = 0;
        for (int i = 0; i < values.size(); i++) {
            max = Math.max(max, values.getLong(i));
        }
        return String.format(Locale.ROOT, "%-24s %6.2f   %6.2f   %6.2f   %6.2f ms%n", name,
                avgMs(values), percentileMs(values, 0.50), percentileMs(values, 0.99), max / 1_000_000.0);
    }

    private static void table(StringBuilder out, String title, List<Row> rows, boolean withLabel, int limit) {
        out.append(title).append('\n');
        out.append("    ms/frame   share   max ms  calls/f  draws/f  name\n");
        for (int i = 0; i < Math.min(limit, rows.size()); i++) {
            Row row = rows.get(i);
            // Namespace rows have a blank pass and print their namespace; the per-pipeline table
            // appends the label after "  >  ".
            String name = row.pass.isEmpty() ? row.namespace
                    : withLabel ? row.pass + "  >  " + row.label : row.pass;
            out.append(String.format(Locale.ROOT, "    %8.3f  %5.1f%%  %7s  %7.1f  %7.1f  %s%n",
                    row.avgMs, row.share,
                    Double.isNaN(row.maxMs) ? "-" : String.format(Locale.ROOT, "%.2f", row.maxMs),
                    row.callsPerFrame, row.drawsPerFrame, name));
        }
        // Rows past the limit are only counted here; the JSON report carries all of them.
        if (rows.size() > limit) {
            out.append(String.format(Locale.ROOT, "    ... %d more rows in the JSON report%n", rows.size() - limit));
        }
        out.append('\n');
    }

    private static String json(GpuProfileSession s, int frames, double measuredMs,
                               List<Row> byPass, List<Row> byKey, List<Row> byMod) {
        JsonObject root = new JsonObject();
        JsonObject env = new JsonObject();
        s.environment.forEach(env::addProperty);
        root.add("environment", env);
        root.addProperty("requestedSeconds", s.request.seconds());
        root.addProperty("frames", s.frames);
        root.addProperty("recordedFrames", s.recordedFrames);
        root.addProperty("skippedFrames", s.skippedFrames);
        root.addProperty("overflowFrames", s.overflowFrames);
        root.addProperty("samplesPerFrame", 8192);
        root.add("cpuFrameMs", series(s.cpuFrames));
        root.add("gpuSpanMs", series(s.gpuSpans));
        root.add("measuredMs", series(s.measured));
        root.add("presentWaitMs", series(s.presentWaits));
        JsonObject threads = new JsonObject();
        s.presentThreads.forEach(threads::addProperty);
        root.add("presentThreads", threads);
        root.addProperty("incompletePresentFrames", s.incompletePresentFrames);
        root.addProperty("measuredAvgMs", measuredMs);
        // These are the same row lists as in the text report, but never truncated.
        root.add("byPass", rows(byPass));
        root.add("byMod", rows(byMod));
        root.add("byPassAndPipeline", rows(byKey));
        // Special values must be enabled, or Gson refuses to write NaN and infinite doubles.
        return new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(root);
    }

    private static JsonObject series(LongArrayList values) {
        JsonObject stats = new JsonObject();
        stats.addProperty("avg", avgMs(values));
        stats.addProperty("p50", percentileMs(values, 0.50));
        stats.addProperty("p99", percentileMs(values, 0.99));
        // Percentile 1.0 returns the largest value, matching the text report's max column.
        stats.addProperty("max", percentileMs(values, 1.0));
        JsonArray ms = new JsonArray();
        // Per-frame values stay in capture order, converted to milliseconds.
        for (int i = 0; i < values.size(); i++) {
            ms.add(values.getLong(i) / 1_000_000.0);
        }
        stats.add("frames", ms);
        return stats;
    }

    private static JsonArray rows(List<Row> rows) {
        JsonArray array = new JsonArray();
        for (Row row : rows) {
            JsonObject object = new JsonObject();
            // Blank pass, blank label and NaN max are left out rather than written empty, so
            // namespace and group rows carry fewer fields.
            if (!row.pass.isEmpty()) {
                object.addProperty("pass", row.pass);
            }
            if (!row.label.isEmpty()) {
                object.addProperty("pipeline", row.label);
            }
            object.addProperty("namespace", row.namespace);
            object.addProperty("avgMs", row.avgMs);
            object.addProperty("share", row.share);
            if (!Double.isNaN(row.maxMs)) {
                object.addProperty("maxFrameMs", row.maxMs);
            }
            object.addProperty("callsPerFrame", row.callsPerFrame);
            object.addProperty("drawsPerFrame", row.drawsPerFrame);
            array.add(object);
        }
        return array;
    }
}
