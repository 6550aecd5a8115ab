/*
 * Feeds hand-built frames into GpuProfileSession and checks both what GpuProfileReport.write
 * returns and the JSON it saves. It covers averages over every frame, rows sorted by time,
 * pipelines charged to the namespace before their colon, pass-level timing with merged passes, and
 * the failure messages for sessions with nothing to report, which write no file. Before each test
 * the loader's game directory is pointed at a fresh temp folder.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report's rules: per-frame totals, sorting, the per-mod table, pass groups, and sessions it refuses. */
class GpuProfileReportTest {
    private static final long MS = 1_000_000L;
    private static final List<String> LABELS = List.of(
            "sky", "terrain", "sodium:terrain/solid", "minecraft:pipeline/sky", "command encoder", "upload");
    /** Keys as {pass, label}: sky > minecraft:pipeline/sky, terrain > sodium:terrain/solid, command encoder > upload. */
    private static final List<long[]> KEYS = List.of(new long[]{0, 3}, new long[]{1, 2}, new long[]{4, 5});

    @TempDir
    Path gameDir;

    @BeforeEach
    void gameDir() {
        StandInLoader.INSTANCE.setGameDir(gameDir);
    }

    private static GpuProfileSession session(boolean passLevel) {
        Map<String, String> environment = new LinkedHashMap<>(Map.of("gpu", "Test GPU", "driver", "Test driver"));
        // passLevel selects the timing mode used in the second test.
        return new GpuProfileSession(new GpuProfiler.Request(2, summary -> { }), 0, environment, passLevel);
    }

    /** Folds one frame of samples {key, draws, start ms, end ms} into the session. */
    private static void frame(GpuProfileSession session, double[]... samples) {
        int[] keys = new int[samples.length];
        int[] draws = new int[samples.length];
        long[] stamps = new long[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            keys[i] = (int) samples[i][0];
            draws[i] = (int) samples[i][1];
            // Milliseconds become nanosecond stamps: the start goes at an even index and the end
            // at the odd one after it.
            stamps[i * 2] = (long) (samples[i][2] * MS);
            stamps[i * 2 + 1] = (long) (samples[i][3] * MS);
        }
        // Every frame is added with a 16 ms value and false.
        session.addFrame(keys, draws, stamps, samples.length, 16 * MS, false, KEYS);
    }

    private JsonObject json() throws Exception {
        try (Stream<Path> files = Files.list(gameDir.resolve("polydium").resolve("gpu-profiles"))) {
            // Only the JSON report is parsed, found by its extension.
            Path file = files.filter(f -> f.toString().endsWith(".json")).findFirst().orElseThrow();
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        }
    }

    private static void assertRow(JsonObject row, String name, double avgMs, double share, double maxMs,
                                  double callsPerFrame, double drawsPerFrame) {
        assertEquals(name, row.has("pass") ? row.get("pass").getAsString() : row.get("namespace").getAsString());
        assertEquals(avgMs, row.get("avgMs").getAsDouble(), 1e-9, name);
        assertEquals(share, row.get("share").getAsDouble(), 1e-9, name);
        // A NaN maxMs means the row must not contain maxFrameMs, as in the byMod rows and the
        // merged pass row.
        if (Double.isNaN(maxMs)) assertFalse(row.has("maxFrameMs"), name);
        else assertEquals(maxMs, row.get("maxFrameMs").getAsDouble(), 1e-9, name);
        assertEquals(callsPerFrame, row.get("callsPerFrame").getAsDouble(), 1e-9, name);
        assertEquals(drawsPerFrame, row.get("drawsPerFrame").getAsDouble(), 1e-9, name);
    }

    @Test
    void rowsAreAveragedOverEveryFrameSortedByTimeAndChargedToTheirMod() throws Exception {
        GpuProfileSession session = session(false);
        // Frame 1: sky 1 ms, terrain 3 ms (10 draws). Frame 2: terrain 2 ms (10 draws), then 2 ms more after a
        // flush (continued: time, no call), and a 0.5 ms upload. A discarded sample (key -1) counts nothing.
        frame(session, new double[]{0, 1, 0, 1}, new double[]{1, 10, 1, 4});
        // The second sample is continued terrain, with draws -1. The last sample has key -1 and is
        // discarded.
        frame(session, new double[]{1, 10, 0, 2}, new double[]{1, -1, 2, 4}, new double[]{2, 0, 4, 4.5},
                new double[]{-1, 5, 4.5, 9});

        String summary = GpuProfileReport.write(session, LABELS, KEYS);
        // Measured time is (1 + 3 + 2 + 2 + 0.5) / 2 = 4.25. The span is (4 + 9) / 2 = 6.50: frame
        // 2 runs to the discarded sample's end at 9 ms, so discarded samples still widen the span.
        assertTrue(summary.startsWith("GPU profile: 2 frames, measured GPU work 4.25 ms/frame, first-to-last stamp span 6.50 ms"),
                summary);

        JsonObject json = json();
        assertEquals(4.25, json.get("measuredAvgMs").getAsDouble(), 1e-9);
        JsonArray byPass = json.getAsJsonArray("byPass");
        assertEquals(3, byPass.size());
        // Terrain: 7 ms over 2 frames is 3.5, with a 4 ms maximum in frame 2. The continued sample
        // adds time but no call, so calls are 1 per frame, and draws are 20 / 2.
        assertRow(byPass.get(0).getAsJsonObject(), "terrain", 3.5, 3.5 * 100 / 4.25, 4.0, 1.0, 10.0);
        assertRow(byPass.get(1).getAsJsonObject(), "sky", 0.5, 0.5 * 100 / 4.25, 1.0, 0.5, 0.5);
        // The upload's 0.5 ms in one of two frames averages 0.25, with half a call and no draws
        // per frame.
        assertRow(byPass.get(2).getAsJsonObject(), "command encoder", 0.25, 0.25 * 100 / 4.25, 0.5, 0.5, 0.0);

        JsonArray byKey = json.getAsJsonArray("byPassAndPipeline");
        // Pass-and-pipeline rows follow the same time order: terrain's pipeline first, upload
        // last.
        assertEquals("sodium:terrain/solid", byKey.get(0).getAsJsonObject().get("pipeline").getAsString());
        assertEquals("upload", byKey.get(2).getAsJsonObject().get("pipeline").getAsString());

        JsonArray byMod = json.getAsJsonArray("byMod");
        assertEquals(3, byMod.size());
        // Rows go to the namespace before the colon, sodium or minecraft. The colon-less upload is
        // listed under its pass, command encoder.
        assertRow(byMod.get(0).getAsJsonObject(), "sodium", 3.5, 3.5 * 100 / 4.25, Double.NaN, 1.0, 10.0);
        assertRow(byMod.get(1).getAsJsonObject(), "minecraft", 0.5, 0.5 * 100 / 4.25, Double.NaN, 0.5, 0.5);
        assertRow(byMod.get(2).getAsJsonObject(), "command encoder", 0.25, 0.25 * 100 / 4.25, Double.NaN, 0.5, 0.0);
    }

    @Test
    void passLevelTimesRunFromTheLastEndAndMergedPassesShareOneRow() throws Exception {
        GpuProfileSession session = session(true);
        // Merges passes 0 and 1, and they are reported as one row, sky + terrain.
        session.mergePasses(0, 1);
        // At pass level each call is charged the time since the latest end: sky 0..1, terrain 1..4, upload 4..6.
        frame(session, new double[]{0, 1, 0, 1}, new double[]{1, 10, 3, 4}, new double[]{2, 0, 5, 6});

        GpuProfileReport.write(session, LABELS, KEYS);
        JsonObject json = json();
        JsonArray byPass = json.getAsJsonArray("byPass");
        assertEquals(2, byPass.size());
        // Sky 1 ms plus terrain 3 ms makes 4 ms out of a 6 ms total, with 2 calls and 1 + 10
        // draws. The merged row has no maxFrameMs.
        assertRow(byPass.get(0).getAsJsonObject(), "sky + terrain", 4.0, 4.0 * 100 / 6, Double.NaN, 2.0, 11.0);
        // The upload starts at 5 ms, but pass-level timing charges it from the previous end at 4
        // ms, giving 2 ms.
        assertRow(byPass.get(1).getAsJsonObject(), "command encoder", 2.0, 2.0 * 100 / 6, 2.0, 1.0, 0.0);
    }

    @Test
    void sessionsWithNothingUsableWriteNoReport() {
        GpuProfileSession empty = session(false);
        // No frame was added, only counts, so the message reports 3 recorded and 2 skipped.
        empty.recordedFrames = 3;
        empty.skippedFrames = 2;
        assertEquals("GPU profile failed: no frame's GPU timestamps became available (3 recorded, 2 skipped). No report was written.",
                write(empty));

        GpuProfileSession untimed = session(false);
        frame(untimed);
        // An empty frame and a frame holding only a discarded sample make 2 frames read back with
        // nothing timed.
        frame(untimed, new double[]{-1, 1, 0, 1});
        assertTrue(write(untimed).startsWith("GPU profile failed: 2 frames read back, but no GPU call was timed"));

        GpuProfileSession zeros = session(false);
        // When every stamp is zero, the message names the gpu and driver from the environment.
        frame(zeros, new double[]{0, 1, 0, 0}, new double[]{1, 1, 0, 0});
        assertTrue(write(zeros).startsWith(
                "GPU profile failed: 1 frames read back, but every GPU timestamp was zero (Test GPU, Test driver)"));

        // None of the three sessions wrote anything, so the polydium folder never appears.
        assertFalse(Files.exists(gameDir.resolve("polydium")));
    }

    private static String write(GpuProfileSession session) {
        try {
            return GpuProfileReport.write(session, LABELS, KEYS);
        } catch (Exception e) {
            // Checked exceptions are wrapped so write can be used directly inside assertions.
            throw new AssertionError(e);
        }
    }
}
