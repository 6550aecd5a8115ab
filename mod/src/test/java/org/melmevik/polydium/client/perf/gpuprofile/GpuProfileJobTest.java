/*
 * Runs a whole gpuprofile session against a fake timestamp store. GpuProfiler.open starts the
 * session and frame(t) advances it, setting the static recording flag. pass, beginDraw and end
 * bracket each draw, and the store stamps them from its clock. When the session ends it closes the
 * store, posts one summary line to chat, and writes a JSON report and a text report under the game
 * directory. The loop runs until that line arrives, capped at 100 frames.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.impl.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gpuprofile job: a session opens, records the frames that reach it, stops, and writes its report. */
class GpuProfileJobTest {
    private static final long MS = 1_000_000L;

    @TempDir
    Path gameDir;

    /** A timestamp store on a clock the test moves: a written timestamp takes the clock's value. */
    private static final class ClockStamps implements GpuStamps {
        /**
         * Sized to cover every query index the profiler can issue: SLOTS times SAMPLES_PER_FRAME
         * times two stamps.
         */
        final long[] stamps = new long[GpuProfiler.SLOTS * GpuProfiler.SAMPLES_PER_FRAME * 2];
        long now;
        boolean closed;

        public void write(int query, Object context) {
            // Each written query takes the clock's current value, so a draw measures how far now
            // moved between beginDraw and end.
            stamps[query] = now;
        }

        public boolean read(int first, int count, long[] nanos) {
            // read always succeeds and copies the stored stamps unchanged.
            System.arraycopy(stamps, first, nanos, 0, count);
            return true;
        }

        public void close() {
            closed = true;
        }
    }

    @Test
    void sessionRecordsFramesStopsAndWritesItsReport() throws Exception {
        // Points the loader's game directory at the temp folder so the reports land there.
        StandInLoader.INSTANCE.setGameDir(gameDir);
        ClockStamps store = new ClockStamps();
        List<String> chat = new ArrayList<>();
        // These environment pairs show up in both reports: gpu in the JSON and backend in the text
        // file.
        Map<String, String> environment = new LinkedHashMap<>(Map.of("backend", "Test", "gpu", "Test GPU"));
        // The summary goes to chat::add, and the supplier hands the profiler this store.
        assertTrue(GpuProfiler.open(new GpuProfiler.Request(1, chat::add), 0, environment, () -> store));

        // 60 fps for one second; each frame draws sky (1 draw, 2 ms) and terrain (3 draws, 5 ms).
        long t = 0;
        // Frames are 16 ms apart, and the loop ends on the first chat line.
        for (int frame = 0; chat.isEmpty(); frame++, t += 16 * MS) {
            assertTrue(frame < 100, "the session never stopped");
            store.now = t;
            GpuProfiler.frame(t);
            // Frames outside the recording window issue no draws.
            if (!GpuProfiler.recording) continue;
            GpuProfiler.pass("sky");
            GpuProfiler.beginDraw(null, 1);
            store.now += 2 * MS;
            GpuProfiler.end(null);
            GpuProfiler.pass("terrain");
            GpuProfiler.beginDraw(null, 3);
            // Sky advances the clock 2 ms and terrain 5 ms, which gives the 7.00 ms/frame checked
            // below.
            store.now += 5 * MS;
            GpuProfiler.end(null);
        }

        assertFalse(GpuProfiler.busy());
        assertTrue(store.closed);
        assertEquals(1, chat.size());
        assertTrue(chat.get(0).startsWith("GPU profile: 63 frames, measured GPU work 7.00 ms/frame"), chat.get(0));
        Path dir = gameDir.resolve("polydium").resolve("gpu-profiles");
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            // After sorting, the first file is parsed as the JSON report and the second is the
            // text report the chat line names.
            files = list.sorted().toList();
        }
        assertEquals(2, files.size());
        assertTrue(chat.get(0).endsWith("Saved to " + files.get(1).toAbsolutePath()), chat.get(0));
        assertTrue(Files.readString(files.get(1)).contains("backend      Test"));

        JsonObject json = JsonParser.parseString(Files.readString(files.get(0))).getAsJsonObject();
        assertEquals("Test GPU", json.getAsJsonObject("environment").get("gpu").getAsString());
        assertEquals(63, json.get("frames").getAsInt());
        JsonArray byPass = json.getAsJsonArray("byPass");
        assertEquals(2, byPass.size());
        // Rows are ordered by average time: terrain at 5 ms with 3 draws, then sky at 2 ms with 1
        // draw.
        assertRow(byPass.get(0).getAsJsonObject(), "terrain", 5.0, 3.0);
        assertRow(byPass.get(1).getAsJsonObject(), "sky", 2.0, 1.0);
    }

    private static void assertRow(JsonObject row, String pass, double avgMs, double drawsPerFrame) {
        assertEquals(pass, row.get("pass").getAsString());
        assertEquals(avgMs, row.get("avgMs").getAsDouble(), 1e-9);
        assertEquals(drawsPerFrame, row.get("drawsPerFrame").getAsDouble(), 1e-9);
    }
}
