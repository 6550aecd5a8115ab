/*
 * Keeps a low-resolution CPU copy of scene depth for occlusion culling. describeFrame records the
 * camera and view-projection and decides once per frame whether a capture is due. capture
 * downsamples main depth into a 320x180 target and queues an asynchronous copy into one of three
 * readback slots. When a copy finishes, complete publishes that slot's depth, matrix, camera
 * position and exclusions as the latest state and increments latestVersion. reset invalidates
 * captures still in flight through a generation counter.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.OptionalInt;

import lombok.experimental.UtilityClass;

import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;

@UtilityClass
public class OcclusionDepth {
    /**
     * One depth value per texel of the RGBA8 target, read back as a native-order float.
     */
    public static final int WIDTH = 320;
    public static final int HEIGHT = 180;

    private static final int TEXELS = WIDTH * HEIGHT;
    /**
     * At most three captures can be in flight; while all are pending, no capture is due.
     */
    private static final int SLOTS = 3;
    /**
     * Even with no movement, a capture becomes due once this many frames have been described since
     * the last one.
     */
    private static final int STILL_INTERVAL = 8;
    private static final int TEXTURE_USAGE = 10;
    private static final int BUFFER_USAGE = GpuBuffer.USAGE_MAP_READ | GpuBuffer.USAGE_COPY_DST;

    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("polydium", "pipeline/occlusion_depth"))
            .withSampler("DepthSampler")
            .withShaderDefine("PACKED_DEPTH")
            .withCull(false)
            .withVertexShader(class_2960.method_60655("polydium", "core/occlusion_depth_gl"))
            .withFragmentShader(class_2960.method_60655("polydium", "core/occlusion_depth_gl"))
            .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
            .build();

    private static final Slot[] RING = new Slot[SLOTS];
    /**
     * FRAME holds the current frame, CAPTURED the last submitted capture used for movement checks,
     * and LATEST the last completed readback.
     */
    private static final float[] FRAME_MATRIX = new float[16];
    private static final float[] CAPTURED_MATRIX = new float[16];
    private static final float[] LATEST_DEPTH = new float[TEXELS];
    private static final float[] LATEST_MATRIX = new float[16];
    /**
     * A flat list with four ints per block: x, y, z and bounds.
     */
    private static final IntArrayList FRAME_ANIMATED = new IntArrayList();
    private static final IntArrayList LATEST_EXCLUDED = new IntArrayList();

    private static GpuTexture target;
    private static GpuTextureView targetView;
    private static boolean captureDue;
    private static boolean captureRequested;
    private static double frameX;
    private static double frameY;
    private static double frameZ;
    private static double capturedX, capturedY, capturedZ;
    /**
     * Starts at the interval, so the first frame after start-up or reset counts as still-due,
     * subject to a free slot and the time floor.
     */
    private static int framesSinceCapture = STILL_INTERVAL;
    private static long lastCaptureNanos;
    /**
     * Incremented by reset. Each capture keeps the value it had when queued.
     */
    private static long generation;
    private static long captures;
    private static long latestSequence;
    private static long latestVersion;
    private static double latestX, latestY, latestZ;

    public void describeFrame(float[] viewProjection, double cameraX, double cameraY, double cameraZ) {
        System.arraycopy(viewProjection, 0, FRAME_MATRIX, 0, FRAME_MATRIX.length);
        frameX = cameraX;
        frameY = cameraY;
        frameZ = cameraZ;
        framesSinceCapture++;
        FRAME_ANIMATED.clear();
        // The decision is made once per frame. canCapture reports it, and capture throws if it is
        // false.
        captureDue = isCaptureDue();
    }

    public void addFrameAnimated(int blockX, int blockY, int blockZ, int bounds) {
        FRAME_ANIMATED.add(blockX);
        FRAME_ANIMATED.add(blockY);
        FRAME_ANIMATED.add(blockZ);
        FRAME_ANIMATED.add(bounds);
    }

    public boolean canCapture() {
        return captureDue;
    }

    public void requestCapture() {
        captureRequested = true;
    }

    private boolean isCaptureDue() {
        if (freeSlot() == null) return false;
        // A requested capture waits only OcclusionCuller.MIN_INTERVAL nanoseconds, while others
        // wait captureInterval().
        long minimum = captureRequested ? OcclusionCuller.MIN_INTERVAL : OcclusionCuller.captureInterval();
        if (System.nanoTime() - lastCaptureNanos < minimum) return false;
        // Exact comparison: any change in position or matrix counts as movement.
        boolean moved = frameX != capturedX || frameY != capturedY || frameZ != capturedZ
                || !Arrays.equals(FRAME_MATRIX, CAPTURED_MATRIX);
        return captureRequested || moved || framesSinceCapture >= STILL_INTERVAL;
    }

    public void capture(class_276 mainTarget) {
        long start = System.nanoTime();
        var slot = freeSlot();
        if (!captureDue || slot == null) {
            throw new IllegalStateException("Depth capture requested without a described frame or a free slot");
        }
        createTarget();
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Polydium depth downsample", targetView, OptionalInt.empty())) {
            pass.setPipeline(PIPELINE);
            pass.bindTexture("DepthSampler", mainTarget.method_71640(), RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
            pass.draw(0, 3);
        }
        // Read before queueing, so complete can tell whether reset ran meanwhile.
        long captureGeneration = generation;
        slot.pending = true;
        slot.sequence = ++captures;
        slot.x = frameX;
        slot.y = frameY;
        slot.z = frameZ;
        System.arraycopy(FRAME_MATRIX, 0, slot.matrix, 0, FRAME_MATRIX.length);
        slot.excluded.clear();
        slot.excluded.addAll(FRAME_ANIMATED);
        // The comparison state moves at submission, not completion, so movement is measured
        // against the last queued frame.
        System.arraycopy(FRAME_MATRIX, 0, CAPTURED_MATRIX, 0, FRAME_MATRIX.length);
        capturedX = frameX;
        capturedY = frameY;
        capturedZ = frameZ;
        framesSinceCapture = 0;
        lastCaptureNanos = System.nanoTime();
        captureDue = false;
        captureRequested = false;
        // complete runs as the copy's callback once the texture-to-buffer copy has finished.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(target, slot.buffer, 0, () -> complete(slot, captureGeneration), 0);
        GpuWaitMeter.addCullCost(System.nanoTime() - start);
    }

    public void reset() {
        // latestVersion returns to 0, but LATEST_DEPTH and the other latest arrays keep their old
        // contents.
        generation++;
        latestVersion = 0;
        captureDue = false;
        captureRequested = false;
        framesSinceCapture = STILL_INTERVAL;
    }

    /**
     * Only slots still pending with a sequence no greater than drawnThrough get the exclusion.
     * Completed slots and later captures are untouched.
     */
    public void excludeFromPending(int blockX, int blockY, int blockZ, int bounds, long drawnThrough) {
        for (var slot : RING) {
            if (slot != null && slot.pending && slot.sequence <= drawnThrough) {
                slot.excluded.add(blockX);
                slot.excluded.add(blockY);
                slot.excluded.add(blockZ);
                slot.excluded.add(bounds);
            }
        }
    }

    public long captureCount() {
        return captures;
    }

    public long latestSequence() {
        return latestSequence;
    }

    public long latestVersion() {
        return latestVersion;
    }

    public float[] latestDepth() {
        return LATEST_DEPTH;
    }

    public IntArrayList latestExcluded() {
        return LATEST_EXCLUDED;
    }

    public float[] latestMatrix() {
        return LATEST_MATRIX;
    }

    public double latestX() {
        return latestX;
    }

    public double latestY() {
        return latestY;
    }

    public double latestZ() {
        return latestZ;
    }

    private void complete(Slot slot, long captureGeneration) {
        slot.pending = false;
        // The slot is freed even when stale, so a reset never strands readback slots.
        if (captureGeneration != generation) return; // stale capture: discard the slot, never publish the data
        long start = System.nanoTime();
        try (var view = RenderSystem.getDevice().createCommandEncoder().mapBuffer(slot.buffer, true, false)) {
            // Overwrites LATEST_DEPTH in place; arrays returned earlier by latestDepth see the new
            // values.
            view.data().order(ByteOrder.nativeOrder()).asFloatBuffer().get(0, LATEST_DEPTH);
        }
        System.arraycopy(slot.matrix, 0, LATEST_MATRIX, 0, LATEST_MATRIX.length);
        LATEST_EXCLUDED.clear();
        LATEST_EXCLUDED.addAll(slot.excluded);
        latestX = slot.x;
        latestY = slot.y;
        latestZ = slot.z;
        latestSequence = slot.sequence;
        latestVersion++;
        GpuWaitMeter.addCullCost(System.nanoTime() - start);
    }

    private Slot freeSlot() {
        for (int index = 0; index < SLOTS; index++) {
            // Slots are created on demand, and each allocates its own readback buffer.
            if (RING[index] == null) RING[index] = new Slot();
            if (!RING[index].pending) return RING[index];
        }
        return null;
    }

    private void createTarget() {
        if (target != null) return;
        target = RenderSystem.getDevice().createTexture(() -> "Polydium occlusion depth", TEXTURE_USAGE, TextureFormat.RGBA8, WIDTH, HEIGHT, 1, 1);
        targetView = RenderSystem.getDevice().createTextureView(target);
    }

    private static final class Slot {
        /**
         * TEXELS * 4 bytes: 57,600 floats, or 230,400 bytes.
         */
        private final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Polydium occlusion readback", BUFFER_USAGE, TEXELS * 4L);
        private final float[] matrix = new float[16];
        private final IntArrayList excluded = new IntArrayList();
        private boolean pending;
        private long sequence;
        private double x, y, z;
    }
}
