/*
 * Each frame a caller records the view with describeFrame, may add excluded blocks with
 * addFrameAnimated, and calls capture only while canCapture is true. capture renders into the
 * shared target, copies the frame's camera, matrix and exclusions into a free Slot, and queues a
 * texture-to-buffer copy. Its callback, complete, later installs that Slot and the read-back
 * floats as the latest depth. Readers notice an install through latestVersion or latestSequence
 * and then use the latest* accessors, which return the live arrays rather than copies. reset makes
 * in-flight slots stale through the generation counter and leaves the slots themselves alone.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.OptionalInt;

import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;

/**
 * The downsampled depth ring for the CPU occlusion culler.
 * Each capture packs the main depth buffer into a 320x180 RGBA8 target with the
 * depth-downsample pipeline and copies it into one of three read-back buffers.
 * The latest completed read-back is kept together with the camera position,
 * matrix and excluded blocks of the capture it came from.
 * <p>
 * A capture is due only when a read-back slot is free and the capture interval
 * has passed, and then only if it was requested, the view moved, or
 * {@link #STILL_INTERVAL} frames went by since the last capture.
 * <p>
 * The time spent capturing and installing read-backs is billed to
 * {@link GpuWaitMeter#addCullCost}.
 */
public final class OcclusionDepth {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 180;
    /**
     * 320 * 180 = 57,600 texels; each RGBA8 texel is 4 bytes, the same size as the float that
     * complete reads it back as, so a read-back buffer holds exactly TEXELS floats.
     */
    private static final int TEXELS = WIDTH * HEIGHT;
    /**
     * Bounds how many read-backs can be in flight; when all three are pending, freeSlot returns
     * null and isCaptureDue reports false.
     */
    private static final int SLOTS = 3;
    /** Frames after which a capture is due even if the view has not moved. */
    private static final int STILL_INTERVAL = 8;
    /** Usage flags of the packed target: rendered into and copied out of. */
    private static final int TEXTURE_USAGE = 10;
    /** Usage flags of a read-back buffer: copied into and mapped for reading. */
    private static final int BUFFER_USAGE = 9;

    /**
     * Sampler name must match the bindSampler call in capture; with no vertex buffer the draw is a
     * fullscreen triangle, and culling is off so the triangle is drawn whatever its winding.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("polydium", "pipeline/occlusion_depth"))
            .withSampler("DepthSampler")
            .withShaderDefine("PACKED_DEPTH")
            .withCull(false)
            .withVertexShader(class_2960.method_60655("polydium", "core/occlusion_depth_gl"))
            .withFragmentShader(class_2960.method_60655("polydium", "core/occlusion_depth_gl"))
            .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
            .build();

    /**
     * Entries are created lazily by freeSlot, so other loops over the ring must tolerate nulls.
     */
    private static final Slot[] RING = new Slot[SLOTS];

    // Frame description. captured* mirror the last capture, for the stillness checks.
    private static final float[] FRAME_MATRIX = new float[16];
    private static final float[] CAPTURED_MATRIX = new float[16];
    private static double frameX, frameY, frameZ;
    private static double capturedX, capturedY, capturedZ;
    /**
     * Starts at STILL_INTERVAL so the first describeFrame raises it to 9, which already meets the
     * stillness condition; reset restores this value.
     */
    private static int framesSinceCapture = STILL_INTERVAL;
    /**
     * Each capture takes ++captures as its sequence, so the first one is 1 and latestSequence
     * stays 0 until something is installed.
     */
    private static long captures;
    private static long lastCaptureNanos;
    /**
     * {@link #reset} bumps this; a read-back completing for an older generation
     * is discarded instead of becoming the latest depth.
     */
    private static long generation;

    /**
     * Blocks (x, y, z, bounds) described this frame that are excluded from its
     * capture; cleared every frame.
     */
    private static final IntArrayList FRAME_ANIMATED = new IntArrayList();

    // One shared 320x180 RGBA8 target.
    private static GpuTexture target;
    private static GpuTextureView targetView;

    // Latest successfully read depth. latestVersion bumps each time a read-back
    // is installed.
    private static final float[] LATEST_DEPTH = new float[TEXELS];
    private static final float[] LATEST_MATRIX = new float[16];
    private static final IntArrayList LATEST_EXCLUDED = new IntArrayList();
    private static double latestX, latestY, latestZ;

    public static double latestX() {
        return latestX;
    }

    public static double latestY() {
        return latestY;
    }

    public static double latestZ() {
        return latestZ;
    }

    private OcclusionDepth() {
    }

    /** Records this frame's view and decides whether a capture is due. */
    public static void describeFrame(float[] viewProjection, double cameraX, double cameraY, double cameraZ) {
        // viewProjection must hold at least 16 floats; only the first 16 are copied, so the caller
        // may reuse its array afterwards.
        System.arraycopy(viewProjection, 0, FRAME_MATRIX, 0, FRAME_MATRIX.length);
        frameX = cameraX;
        frameY = cameraY;
        frameZ = cameraZ;
        // Incremented before isCaptureDue so the count includes the current frame.
        framesSinceCapture++;
        // Cleared so that only blocks added between this call and capture end up in this frame's
        // slot.
        FRAME_ANIMATED.clear();
        // Evaluated once per frame; canCapture and capture rely on this stored result and do not
        // check the interval again.
        captureDue = isCaptureDue();
    }

    /** Excludes a block from this frame's capture. */
    public static void addFrameAnimated(int blockX, int blockY, int blockZ, int bounds) {
        // Stored flat, four ints per block, in the same layout as Slot.excluded and
        // LATEST_EXCLUDED.
        FRAME_ANIMATED.add(blockX);
        FRAME_ANIMATED.add(blockY);
        FRAME_ANIMATED.add(blockZ);
        FRAME_ANIMATED.add(bounds);
    }

    private static boolean captureDue;
    private static boolean captureRequested;

    /** Whether {@link #describeFrame} found a capture due this frame. */
    public static boolean canCapture() {
        return captureDue;
    }

    /**
     * Asks for a capture as soon as the minimum interval allows, even if the
     * view has not moved.
     */
    public static void requestCapture() {
        captureRequested = true;
    }

    private static boolean isCaptureDue() {
        // freeSlot also allocates ring slots lazily. A request shortens the wait to MIN_INTERVAL;
        // both intervals are compared against the nanosecond difference since the last capture.
        if (freeSlot() == null || System.nanoTime() - lastCaptureNanos < (captureRequested ? OcclusionCuller.MIN_INTERVAL : OcclusionCuller.captureInterval()))
            return false;
        // Exact comparisons, so any change in position or in a single matrix entry counts as
        // movement.
        boolean moved = frameX != capturedX || frameY != capturedY || frameZ != capturedZ || !Arrays.equals(FRAME_MATRIX, CAPTURED_MATRIX);
        // Example: with the view unchanged and no request, eight describeFrame calls after a
        // capture bring framesSinceCapture to 8, and the capture becomes due.
        return captureRequested || moved || framesSinceCapture >= STILL_INTERVAL;
    }

    // --- Downsample capture ----------------------------------------------------

    /**
     * Packs {@code mainTarget}'s depth into the target and starts its read-back
     * into a free slot. Only valid while {@link #canCapture()} is true.
     */
    public static void capture(class_276 mainTarget) {
        long costStart = System.nanoTime();
        // Called before the check so the slot used below is the same one the check saw; calling
        // capture while nothing is due, or a second time in one frame, throws.
        Slot slot = freeSlot();
        if (!canCapture() || slot == null)
            throw new IllegalStateException("Depth capture requested without a described frame or a free slot");

        createTarget();
        // The empty OptionalInt asks for no clear colour; the pass is closed by try-with-resources
        // before the copy is queued.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Polydium depth downsample", targetView, OptionalInt.empty())) {
            pass.setPipeline(PIPELINE);
            pass.bindSampler("DepthSampler", mainTarget.method_71640());
            // Fullscreen triangle; no vertex buffer bound.
            pass.draw(0, 3);
        }

        // Read here so complete can tell whether a reset happened between capture and read-back.
        long gen = generation;
        // pending makes freeSlot skip this slot until complete runs; the fields below record the
        // view the depth was taken with, so readers use the capture's camera and not the current
        // one.
        slot.pending = true;
        // excludeFromPending compares against this sequence.
        slot.sequence = ++captures;
        slot.x = frameX;
        slot.y = frameY;
        slot.z = frameZ;
        System.arraycopy(FRAME_MATRIX, 0, slot.matrix, 0, FRAME_MATRIX.length);
        slot.excluded.clear();
        slot.excluded.addAll(FRAME_ANIMATED);

        // The captured* fields are the baseline that the next describeFrame measures movement
        // from.
        System.arraycopy(FRAME_MATRIX, 0, CAPTURED_MATRIX, 0, FRAME_MATRIX.length);
        capturedX = frameX;
        capturedY = frameY;
        capturedZ = frameZ;
        framesSinceCapture = 0;
        // Taken after the draw was submitted, so the interval counts from the end of this capture.
        lastCaptureNanos = System.nanoTime();
        // Clearing captureDue makes a second capture in the same frame throw; clearing the request
        // consumes it.
        captureDue = false;
        captureRequested = false;
        // The slot completes when the copy has landed in its buffer.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(
                target, slot.buffer, 0, () -> complete(slot, gen), 0);
        // Covers only the CPU side of encoding and submission, not the GPU copy.
        GpuWaitMeter.addCullCost(System.nanoTime() - costStart);
    }

    /**
     * Discards in-flight read-backs and the latest depth's version, and re-arms
     * the still-view interval.
     */
    public static void reset() {
        // Any complete callback for a capture taken before this call now frees its slot but
        // installs nothing.
        generation++;
        // The LATEST_* arrays keep their old contents; only the version drops to 0.
        latestVersion = 0;
        captureDue = false;
        captureRequested = false;
        // Lets the next describeFrame find a capture due on stillness alone, as soon as a slot is
        // free and the interval has passed.
        framesSinceCapture = STILL_INTERVAL;
    }

    /**
     * Adds a block to the excluded list of every pending capture with a
     * sequence at or below {@code drawnThrough}.
     */
    public static void excludeFromPending(int blockX, int blockY, int blockZ, int bounds,
                                          long drawnThrough) {
        // Example: with pending slots of sequences 5 and 6 and drawnThrough 5, only slot 5 gets
        // the block. Installed depth and LATEST_EXCLUDED are not updated here.
        for (Slot slot : RING) {
            if (slot != null && slot.pending && slot.sequence <= drawnThrough) {
                slot.excluded.add(blockX);
                slot.excluded.add(blockY);
                slot.excluded.add(blockZ);
                slot.excluded.add(bounds);
            }
        }
    }

    public static long captureCount() {
        return captures;
    }

    public static long latestSequence() {
        return latestSequence;
    }

    public static long latestVersion() {
        return latestVersion;
    }

    public static float[] latestDepth() {
        return LATEST_DEPTH;
    }

    public static IntArrayList latestExcluded() {
        return LATEST_EXCLUDED;
    }

    public static float[] latestMatrix() {
        return LATEST_MATRIX;
    }

    // --- Async download completion ---------------------------------------------

    private static void complete(Slot slot, long gen) {
        // Cleared first, so a slot discarded by a reset is still free for reuse.
        slot.pending = false;
        if (gen != generation)
            return; // captured before a reset; discard
        long costStart = System.nanoTime();
        // Mapped for reading only; try-with-resources unmaps it before the fields below are
        // copied.
        try (GpuBuffer.MappedView view = RenderSystem.getDevice().createCommandEncoder()
                .mapBuffer(slot.buffer, true, false)) {
            // Absolute bulk get at index 0 fills all TEXELS floats of LATEST_DEPTH, read in native
            // byte order.
            view.data().order(ByteOrder.nativeOrder()).asFloatBuffer().get(0, LATEST_DEPTH);
        }
        System.arraycopy(slot.matrix, 0, LATEST_MATRIX, 0, LATEST_MATRIX.length);
        LATEST_EXCLUDED.clear();
        LATEST_EXCLUDED.addAll(slot.excluded);
        latestX = slot.x;
        latestY = slot.y;
        latestZ = slot.z;
        latestSequence = slot.sequence;
        // Bumped last, after depth, matrix, exclusions, position and sequence are all written.
        latestVersion++;
        GpuWaitMeter.addCullCost(System.nanoTime() - costStart);
    }

    /**
     * Can skip numbers, e.g. when a capture was discarded by a reset.
     */
    private static long latestSequence;
    /** Bumps once per successfully installed read-back. */
    private static long latestVersion;

    /**
     * Scans in ring order, so the lowest free index is reused first; building a Slot allocates its
     * GPU buffer.
     */
    private static Slot freeSlot() {
        for (int i = 0; i < SLOTS; i++) {
            if (RING[i] == null)
                RING[i] = new Slot();
            if (!RING[i].pending)
                return RING[i];
        }
        return null; // every slot is still waiting for its read-back
    }

    private static void createTarget() {
        // The target and its view are created once and shared by every capture.
        if (target != null)
            return;
        target = RenderSystem.getDevice().createTexture(
                () -> "Polydium occlusion depth", TEXTURE_USAGE, TextureFormat.RGBA8, WIDTH, HEIGHT, 1, 1);
        targetView = RenderSystem.getDevice().createTextureView(target);
    }

    /**
     * One in-flight or finished read-back: its GPU buffer of TEXELS * 4 bytes plus the view and
     * exclusions of the capture that filled it.
     */
    private static final class Slot {
        private final GpuBuffer buffer = RenderSystem.getDevice()
                .createBuffer(() -> "Polydium occlusion readback", BUFFER_USAGE, TEXELS * 4);
        private final float[] matrix = new float[16];
        private final IntArrayList excluded = new IntArrayList();
        /**
         * True from capture until complete runs, whether or not the result is installed.
         */
        private boolean pending;
        private long sequence;
        private double x, y, z;
    }
}
