/*
 * Bounds the outline post chain to the screen area that its draws cover. Each frame, beginFrame
 * starts measuring. measureDraw reduces each outline mesh to a model-space box through
 * measureVertices, then projects the box's eight corners into normalized device coordinates and
 * widens the shared static bounds. enableScissor converts those bounds to pixels with a margin,
 * and does nothing once a draw could not be bounded. useChain caches the chain and decides whether
 * it is vanilla, which gates active(), and endBlit closes the frame. The scratch box, matrices and
 * vector are static and reused on every call, so calls must not interleave.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_279;
import net.minecraft.class_283;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_9801;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4d;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.compat.Mods;

/**
 * Limits the vanilla entity outline chain to a scissor rectangle.
 *
 * <p>The rectangle is the union of the screen-space extents of every outline
 * draw measured this frame, widened by a fixed margin. A draw that cannot be
 * bounded leaves the frame unbounded, and then no scissor is set.
 */
public final class OutlineScissor {
    /// Floats per box: min x, y, z followed by max x, y, z.
    public static final int BOX_VALUES = 6;

    private static final int RASTER_REACH = 2;

    private static final int SOBEL_REACH = 2;

    private static final int BLUR_REACH = 4;

    /**
     * Pixels added on every side after the bounds are mapped to the screen, so outline pixels just
     * outside the measured geometry still fall inside the scissor.
     */
    private static final int MARGIN = 8;

    /**
     * Number of passes a chain must have for useChain to treat it as vanilla.
     */
    private static final int PASSES = 4;

    /// The smallest clip-space w at which a box corner is still measured.
    private static final double MIN_CLIP_W = 0.01;

    /**
     * Frame state: UNMEASURED before beginFrame and after endBlit, BOUNDED while every draw so far
     * fitted, and UNBOUNDED once one did not; only BOUNDED lets measureDraw, isEmpty and
     * enableScissor act.
     */
    private static final int BOUNDED = 2;

    /**
     * Fixed at class load; when true, useChain never marks a chain vanilla.
     */
    private static final boolean IRIS = Mods.loaded("iris");

    /**
     * Resources checked by isVanillaChain; an absent entry is ignored.
     */
    private static final String[] VANILLA_FILES = {"post_effect/entity_outline.json", "shaders/post/entity_outline.json", "shaders/post/entity_sobel.fsh", "shaders/post/entity_outline_box_blur.json", "shaders/post/entity_outline_box_blur.fsh", "shaders/post/blit.json", "shaders/post/blit.fsh", "shaders/post/blit.vsh", "shaders/post/sobel.vsh", "shaders/post/blur.vsh", "shaders/post/screenquad.vsh", "shaders/program/entity_outline.json", "shaders/program/entity_sobel.fsh", "shaders/program/entity_outline_box_blur.json", "shaders/program/entity_outline_box_blur.fsh", "shaders/program/blit.json", "shaders/program/blit.fsh", "shaders/program/blit.vsh", "shaders/program/sobel.vsh", "shaders/program/blur.vsh", "shaders/core/screenquad.vsh", "shaders/core/blit_screen.json", "shaders/core/blit_screen.vsh", "shaders/core/blit_screen.fsh", "shaders/core/rendertype_outline.json", "shaders/core/rendertype_outline.vsh", "shaders/include/dynamictransforms.glsl", "shaders/include/projection.glsl"};

    private static final int UNMEASURED = 0;

    private static final int UNBOUNDED = 1;

    /**
     * Scratch box filled by measureDraw and read by includeBox right after.
     */
    private static final float[] BOX = new float[BOX_VALUES];

    private static final Matrix4f PROJECTION = new Matrix4f();

    private static final Matrix4d MODEL_VIEW = new Matrix4d();

    /**
     * Projection times model-view for the draw being measured; includeBox reads it.
     */
    private static final Matrix4d CLIP = new Matrix4d();

    private static final Vector4d CORNER = new Vector4d();

    /**
     * Compared by identity in levelProjection.
     */
    private static GpuBufferSlice projectionSlice;

    /**
     * Last chain passed to useChain, compared by identity so the trace runs only when it changes;
     * may be null.
     */
    private static class_279 chain;

    private static List<class_283> passes = List.of();

    private static boolean vanilla;

    private static int state = UNMEASURED;

    /**
     * True only between beginBlit and endBlit, and only if active() held at beginBlit.
     */
    private static boolean blitting;

    /**
     * Union of the bounds in normalized device coordinates, where -1 and 1 are the screen edges;
     * resetBounds sets an empty, inverted range.
     */
    private static double minX;

    private static double minY;

    private static double maxX;

    private static double maxY;

    private OutlineScissor() {
    }

    public static boolean active() {
        return vanilla && PolydiumToggles.outlineScissor;
    }

    /**
     * Remember the level projection matrix and the GPU buffer slice it is bound
     * through.
     */
    public static void captureProjection(Matrix4fc projection, GpuBufferSlice slice) {
        PROJECTION.set(projection);
        projectionSlice = slice;
    }

    /**
     * Trace the chain once per change; it counts as vanilla only with four
     * passes and all its shader resources coming from the vanilla pack.
     */
    public static void useChain(class_279 current) {
        if (current == chain) {
            return;
        }
        // Stored before the null and IRIS checks, so the same chain is not re-examined on the next
        // call.
        chain = current;
        if (current == null || IRIS) {
            passes = List.of();
            vanilla = false;
            return;
        }
        // Requires the chain to implement Passes, otherwise this cast throws.
        passes = ((Passes) current).polydium$passes();
        // The size check comes first, so the resource lookups in isVanillaChain run only for
        // four-pass chains.
        vanilla = passes.size() == PASSES && isVanillaChain();
    }

    /**
     * Reset the bounds and start measuring a new frame.
     */
    public static void beginFrame() {
        resetBounds();
        // From here measureDraw accepts draws; until the first one, the bounds stay empty and
        // isEmpty reports true.
        state = BOUNDED;
    }

    /**
     * Fold one outline draw into the bounds. A draw that cannot be bounded --
     * a non-vanilla pipeline, no known projection, or a box that does not
     * project to finite coordinates -- leaves the frame unbounded.
     */
    public static void measureDraw(boolean vanillaPipeline, class_9801 mesh, Matrix4fc projection, Matrix4fc modelView) {
        if (state != BOUNDED) {
            return;
        }
        // Draws with no vertices add nothing and leave the state untouched.
        if (mesh.method_60822().comp_750() == 0) {
            return;
        }
        // Once unbounded, later draws are skipped by the state check above until the next
        // beginFrame.
        if (!vanillaPipeline || projection == null) {
            state = UNBOUNDED;
            return;
        }
        measureVertices(mesh, BOX, 0);
        // Projection multiplied by model-view, so a model-space corner goes straight to clip
        // space.
        CLIP.set(projection).mul(MODEL_VIEW.set(modelView));
        // A NaN-marked or infinite box from measureVertices also ends up here, because includeBox
        // rejects any non-finite value.
        if (!includeBox(BOX, 0)) {
            state = UNBOUNDED;
        }
    }

    /**
     * The captured projection if the current projection buffer is the captured
     * slice, otherwise null.
     */
    public static Matrix4fc levelProjection() {
        // Identity comparison: any other bound slice, even one holding the same matrix, yields
        // null.
        return RenderSystem.getProjectionMatrixBuffer() == projectionSlice ? PROJECTION : null;
    }

    /**
     * Reduce a mesh's vertex positions into {@code boxes[offset..offset+5]} as
     * minX, minY, minZ, maxX, maxY, maxZ. A NaN at {@code boxes[offset]} marks
     * a mesh that gives no box: an unexpected vertex format or buffer size, or
     * a non-finite coordinate.
     */
    public static void measureVertices(class_9801 mesh, float[] boxes, int offset) {
        class_9801.class_4574 drawState = mesh.method_60822();
        ByteBuffer buffer = mesh.method_60818();
        int stride = drawState.comp_749().getVertexSize();
        int count = drawState.comp_750();
        // The exact-size check guards the raw reads below: with a count of 4 and a stride of 16,
        // the buffer must hold exactly 64 bytes.
        if (drawState.comp_749() != class_290.field_1575 || buffer.remaining() != count * stride) {
            boxes[offset] = Float.NaN;
            return;
        }
        // Reads go through the native address at the buffer's position, taking x, y and z as the
        // first three floats of each vertex.
        long position = MemoryUtil.memAddress(buffer);
        long end = position + (long) count * stride;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        /// A non-finite sum flags an infinite or NaN coordinate without
        /// checking every vertex on its own.
        float sum = 0.0F;
        for (long vertex = position; vertex < end; vertex += stride) {
            float x = MemoryUtil.memGetFloat(vertex);
            float y = MemoryUtil.memGetFloat(vertex + 4);
            float z = MemoryUtil.memGetFloat(vertex + 8);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            sum += x + y + z;
        }
        // Only the first value carries the NaN marker; the other five are still written but mean
        // nothing in that case.
        boxes[offset] = Float.isFinite(sum) ? minX : Float.NaN;
        boxes[offset + 1] = minY;
        boxes[offset + 2] = minZ;
        boxes[offset + 3] = maxX;
        boxes[offset + 4] = maxY;
        boxes[offset + 5] = maxZ;
    }

    public static boolean isOutlineChain(class_279 current) {
        return active() && current == chain;
    }

    public static boolean isOutlinePass(class_283 pass) {
        return active() && passes.contains(pass);
    }

    public static boolean isBlitting() {
        return blitting;
    }

    public static void beginBlit() {
        // Blitting is recorded only while the outline scissor is active.
        blitting = active();
    }

    public static void endBlit() {
        blitting = false;
        // Closes the frame: later isEmpty and enableScissor calls do nothing until the next
        // beginFrame.
        state = UNMEASURED;
    }

    public static boolean isEmpty(int width, int height) {
        // Unmeasured or unbounded frames are never empty, so the caller keeps drawing the full
        // screen.
        if (state != BOUNDED) {
            return false;
        }
        // With no draw measured, startX comes from +infinity and casts to Integer.MAX_VALUE while
        // endX casts to Integer.MIN_VALUE, so the frame reads as empty.
        return startX(width) >= endX(width) || startY(height) >= endY(height);
    }

    /**
     * Set the scissor to the union of every outline draw measured since
     * {@link #beginFrame}.
     */
    public static void enableScissor(RenderPass renderPass, int width, int height) {
        if (state != BOUNDED) {
            return;
        }
        int startX = startX(width);
        int startY = startY(height);
        // Width and height are end minus start, so the rectangle covers pixels start through end-1
        // on each axis.
        renderPass.enableScissor(startX, startY, endX(width) - startX, endY(height) - startY);
    }

    private static void resetBounds() {
        minX = Double.POSITIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
    }

    private static boolean includeBox(float[] boxes, int offset) {
        // A NaN marker or infinite value anywhere in the box rejects it before any projection.
        for (int value = offset; value < offset + BOX_VALUES; value++) {
            if (!Float.isFinite(boxes[value])) {
                return false;
            }
        }
        // Each bit of corner picks min or max (bit 0 for x, bit 1 for y, bit 2 for z); corner 5,
        // binary 101, takes max x, min y and max z.
        for (int corner = 0; corner < 8; corner++) {
            float x = boxes[offset + ((corner & 1) == 0 ? 0 : 3)];
            float y = boxes[offset + ((corner & 2) == 0 ? 1 : 4)];
            float z = boxes[offset + ((corner & 4) == 0 ? 2 : 5)];
            CLIP.transform(CORNER.set(x, y, z, 1.0));
            // Written as a negated test so that a NaN w also fails; corners behind or too near the
            // eye would otherwise divide by a tiny or negative w.
            if (!(CORNER.w >= MIN_CLIP_W)) {
                return false;
            }
            // Bounds widen corner by corner, so a box rejected at a later corner may already have
            // widened them; the frame is then unbounded and they go unused.
            double ndcX = CORNER.x / CORNER.w;
            double ndcY = CORNER.y / CORNER.w;
            if (!Double.isFinite(ndcX) || !Double.isFinite(ndcY)) {
                return false;
            }
            minX = Math.min(minX, ndcX);
            minY = Math.min(minY, ndcY);
            maxX = Math.max(maxX, ndcX);
            maxY = Math.max(maxY, ndcY);
        }
        return true;
    }

    private static int startX(int width) {
        // Maps NDC -1..1 to 0..width, floors, subtracts MARGIN and clamps at 0; minX = -0.5 with
        // width 1920 gives 480 - 8 = 472.
        return (int) Math.max(0, Math.floor((minX + 1) * 0.5 * width) - MARGIN);
    }

    private static int endX(int width) {
        // The same mapping, rounded up plus MARGIN and clamped at width; maxX = 0.5 with width
        // 1920 gives 1440 + 8 = 1448.
        return (int) Math.min(width, Math.ceil((maxX + 1) * 0.5 * width) + MARGIN);
    }

    private static int startY(int height) {
        // The same rule as startX, on the vertical axis with height.
        return (int) Math.max(0, Math.floor((minY + 1) * 0.5 * height) - MARGIN);
    }

    private static int endY(int height) {
        return (int) Math.min(height, Math.ceil((maxY + 1) * 0.5 * height) + MARGIN);
    }

    private static boolean isVanillaChain() {
        for (String file : VANILLA_FILES) {
            Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(class_2960.method_60656(file));
            // Absent resources pass; a present one whose method_14480 value is not "vanilla" fails
            // the whole chain.
            if (resource.isPresent() && !resource.get().method_14480().equals("vanilla")) {
                return false;
            }
        }
        return true;
    }

    public interface Passes {
        List<class_283> polydium$passes();
    }
}
