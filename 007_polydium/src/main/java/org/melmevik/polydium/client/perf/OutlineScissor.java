/*
 * Limits the entity outline post chain to a screen rectangle that covers the outlined entities, so
 * its passes skip pixels outside that rectangle. captureProjection stores the projection matrix
 * and its buffer slice, and useChain decides whether the current chain is the unmodified vanilla
 * one. Each frame, beginFrame clears the state, and measure then projects the boxes of every
 * outlined draw (filled by measureVertices) into NDC bounds. isEmpty and enableScissor turn those
 * bounds into a padded pixel rectangle. beginBlit and endBlit bracket the final blit, and endBlit
 * resets the state. All of this lives in static fields, so measure has to run after
 * captureProjection and before the scissor calls.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererMap;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4d;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.compat.Mods;
import org.melmevik.polydium.mixin.client.perf.OutlineScissorGroupAccessor;
import org.melmevik.polydium.mixin.client.perf.OutlineScissorRendererAccessor;

/**
 * Confines the entity outline post chain to the on-screen bounds of the entities it contains, scissoring its
 * passes to that box instead of the full screen.
 *
 * <p>A frame is confined only when every outlined draw goes through the captured projection and carries measured
 * boxes and a model view, so the NDC bounds of the projected boxes cover everything drawn. Anything uncertain
 * leaves the frame unbounded: vanilla rendering.
 */
public final class OutlineScissor {
    /**
     * Floats per output box: xMin, yMin, zMin, xMax, yMax, zMax.
     */
    public static final int BOX_VALUES = 6;

    // Reach of the outline chain's stages; MARGIN pads the measured bounds in pixels.
    private static final int RASTER_REACH = 2;
    private static final int SOBEL_REACH = 2;
    private static final int BLUR_REACH = 4;
    /**
     * MARGIN equals the sum of the three reaches (2 + 2 + 4 = 8), so pixels a stage spreads
     * outside the measured bounds stay inside the scissor.
     */
    private static final int MARGIN = 8;
    /**
     * useChain treats a chain as vanilla only when it has exactly this many passes.
     */
    private static final int PASSES = 4;

    /**
     * Corners whose clip w falls below this lie near or behind the camera, where dividing by w
     * would flip or blow up the NDC coordinates, so such a frame stays unbounded.
     */
    private static final double MIN_CLIP_W = 0.01;

    /**
     * UNMEASURED comes from beginFrame and endBlit, and UNBOUNDED is set on entry to measure and
     * kept by every early return. Only a full pass through measure reaches BOUNDED, and isEmpty
     * and enableScissor act only in that state.
     */
    private static final int UNMEASURED = 0;
    private static final int UNBOUNDED = 1;
    private static final int BOUNDED = 2;

    /**
     * With the iris mod loaded, useChain never marks a chain vanilla, so active() stays false.
     */
    private static final boolean IRIS = Mods.loaded("iris");

    /**
     * isVanillaChain rejects the chain if any of these paths is served by a pack other than
     * "vanilla". Paths that are absent are skipped.
     */
    private static final String[] VANILLA_FILES = {
            "post_effect/entity_outline.json",
            "shaders/post/entity_outline.json",
            "shaders/post/entity_sobel.fsh",
            "shaders/post/entity_outline_box_blur.json",
            "shaders/post/entity_outline_box_blur.fsh",
            "shaders/post/blit.json",
            "shaders/post/blit.fsh",
            "shaders/post/blit.vsh",
            "shaders/post/sobel.vsh",
            "shaders/post/blur.vsh",
            "shaders/post/screenquad.vsh",
            "shaders/program/entity_outline.json",
            "shaders/program/entity_sobel.fsh",
            "shaders/program/entity_outline_box_blur.json",
            "shaders/program/entity_outline_box_blur.fsh",
            "shaders/program/blit.json",
            "shaders/program/blit.fsh",
            "shaders/program/blit.vsh",
            "shaders/program/sobel.vsh",
            "shaders/program/blur.vsh",
            "shaders/core/screenquad.vsh",
            "shaders/core/blit_screen.json",
            "shaders/core/blit_screen.vsh",
            "shaders/core/blit_screen.fsh",
            "shaders/core/rendertype_outline.json",
            "shaders/core/rendertype_outline.vsh",
            "shaders/include/dynamictransforms.glsl",
            "shaders/include/projection.glsl",
    };

    // True when the renderer class does not override executeGroup.
    private static final ClassValue<Boolean> PLAIN_EXECUTION = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // getMethod also finds inherited public methods, so the declaring class shows whether
            // any subclass overrides executeGroup. ClassValue caches the answer per class.
            try {
                return type.getMethod(
                        "executeGroup", FeatureFrameContext.class, OitStage.class, RenderPass.class,
                        int.class, List.class, boolean.class
                ).getDeclaringClass() == RenderTypeFeatureRenderer.class;
            } catch (NoSuchMethodException e) {
                // A class without this public method counts as overriding it, which makes its
                // groups unmeasurable.
                return false;
            }
        }
    };

    /**
     * These are scratch objects reused across includeDraw and includeBox. CLIP is rebuilt for each
     * draw and then read by includeBox for every box of that draw.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4d MODEL_VIEW = new Matrix4d();
    private static final Matrix4d CLIP = new Matrix4d();
    private static final Vector4d CORNER = new Vector4d();

    /**
     * This is compared by identity with the bound projection buffer in measure.
     */
    private static GpuBufferSlice projectionSlice;
    private static PostChain chain;
    /**
     * Starts empty so isOutlinePass is false before any chain is seen.
     */
    private static List<PostPass> passes = List.of();
    private static boolean vanilla;

    private static int state = UNMEASURED;
    private static boolean blitting;

    /**
     * These are NDC bounds, where -1 to 1 covers the viewport.
     */
    private static double minX, minY, maxX, maxY;

    private OutlineScissor() {
    }

    public static boolean active() {
        return vanilla && PolydiumToggles.outlineScissor;
    }

    /**
     * Records the projection and its buffer slice. The slice is compared in {@link #measure} to make sure the
     * same projection is still bound.
     */
    public static void captureProjection(Matrix4fc projection, GpuBufferSlice slice) {
        PROJECTION.set(projection);
        projectionSlice = slice;
    }

    public static void useChain(PostChain current) {
        // The identity check means the resource lookups in isVanillaChain run again only when the
        // chain object changes.
        if (current == chain) return;
        chain = current;
        if (current != null && !IRIS) {
            // The chain must implement Passes, or this cast throws.
            passes = ((Passes) current).polydium$passes();
            vanilla = passes.size() == PASSES && isVanillaChain();
        } else {
            passes = List.of();
            vanilla = false;
        }
    }

    public static void beginFrame() {
        state = UNMEASURED;
    }

    /**
     * Measures the screen bounds of every outlined draw. Any draw that cannot be measured leaves the frame
     * unbounded.
     */
    public static void measure(SubmitNodeStorage storage, Map<FeatureRenderPhase<?>, ? extends List<?>> groupsByPhase, FeatureRendererMap renderers) {
        // Set before any early return, so every exit short of the end leaves the frame unbounded.
        state = UNBOUNDED;
        // If a different projection buffer is bound than the captured slice, the PROJECTION matrix
        // may not match what is drawn, so the frame is not measured.
        if (!active() || storage == null || RenderSystem.getProjectionMatrixBuffer() != projectionSlice) return;

        resetBounds();
        for (SubmitNodeCollection collection : storage.getSubmitsPerOrder().values()) {
            // Groups are looked up by the collection's outline phase. A collection with no groups
            // in that phase contributes nothing.
            List<?> groups = groupsByPhase.get(collection.outline);
            if (groups == null) continue;
            for (Object group : groups) {
                // One unmeasurable group aborts the whole frame. The partly accumulated bounds are
                // then ignored, because the state stays UNBOUNDED.
                if (!includeGroup((OutlineScissorGroupAccessor) group, renderers)) return;
            }
        }
        state = BOUNDED;
    }

    /**
     * Writes the position bounds of the mesh's vertices into {@code boxes} at {@code offset}. A mesh without the
     * expected layout, or with non-finite positions, is marked with NaN in its first value.
     */
    public static void measureVertices(MeshData mesh, float[] boxes, int offset) {
        MeshData.DrawState drawState = mesh.drawState();
        ByteBuffer buffer = mesh.vertexBuffer();
        int stride = drawState.format().getVertexSize();
        int count = drawState.vertexCount();
        // The loop reads the position as the first three floats of each vertex, so only this
        // format is accepted. The buffer must also hold exactly count × stride bytes, for example
        // 4 vertices of stride s need exactly 4s bytes.
        if (drawState.format() != DefaultVertexFormat.POSITION_TEX_COLOR || buffer.remaining() != count * stride) {
            boxes[offset] = Float.NaN;
            return;
        }
        // The sum turns non-finite if any position is NaN or infinite.
        long address = MemoryUtil.memAddress(buffer);
        // The long cast keeps count × stride from overflowing int.
        long end = address + (long) count * stride;
        float minXf = Float.POSITIVE_INFINITY, minYf = Float.POSITIVE_INFINITY, minZf = Float.POSITIVE_INFINITY;
        float maxXf = Float.NEGATIVE_INFINITY, maxYf = Float.NEGATIVE_INFINITY, maxZf = Float.NEGATIVE_INFINITY;
        float sum = 0.0f;
        for (long p = address; p < end; p += stride) {
            float x = MemoryUtil.memGetFloat(p);
            float y = MemoryUtil.memGetFloat(p + 4);
            float z = MemoryUtil.memGetFloat(p + 8);
            minXf = Math.min(minXf, x);
            minYf = Math.min(minYf, y);
            minZf = Math.min(minZf, z);
            maxXf = Math.max(maxXf, x);
            maxYf = Math.max(maxYf, y);
            maxZf = Math.max(maxZf, z);
            sum += x + y + z;
        }
        // Only the first value carries the NaN mark, which is enough because includeBox rejects a
        // box if any of its six values is non-finite. A mesh with zero vertices leaves infinite
        // bounds, which includeBox also rejects.
        boxes[offset] = Float.isFinite(sum) ? minXf : Float.NaN;
        boxes[offset + 1] = minYf;
        boxes[offset + 2] = minZf;
        boxes[offset + 3] = maxXf;
        boxes[offset + 4] = maxYf;
        boxes[offset + 5] = maxZf;
    }

    public static boolean isOutlineChain(PostChain current) {
        return active() && current == chain;
    }

    public static boolean isOutlinePass(PostPass pass) {
        return active() && passes.contains(pass);
    }

    public static boolean isBlitting() {
        return blitting;
    }

    public static void beginBlit() {
        // Blitting is flagged only while scissoring is active.
        blitting = active();
    }

    public static void endBlit() {
        blitting = false;
        // Clearing the state keeps one frame's bounds from reaching a later blit.
        state = UNMEASURED;
    }

    /**
     * Whether the measured bounds cover no pixel of the viewport. Always false unless the frame is bounded.
     */
    public static boolean isEmpty(int viewportWidth, int viewportHeight) {
        if (state != BOUNDED) return false;
        // After a bounded measure with no non-empty draws, the bounds stay infinite. startX then
        // casts +∞ to Integer.MAX_VALUE and endX casts -∞ to Integer.MIN_VALUE, so the frame
        // reports empty.
        return startX(viewportWidth) >= endX(viewportWidth) || startY(viewportHeight) >= endY(viewportHeight);
    }

    /**
     * Enables a scissor on the render pass covering the measured bounds, if the frame is bounded.
     */
    public static void enableScissor(RenderPass renderPass, int viewportWidth, int viewportHeight) {
        if (state != BOUNDED) return;
        int x0 = startX(viewportWidth);
        int y0 = startY(viewportHeight);
        renderPass.enableScissor(x0, y0, endX(viewportWidth) - x0, endY(viewportHeight) - y0);
    }

    private static void resetBounds() {
        minX = Double.POSITIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
    }

    private static boolean includeGroup(OutlineScissorGroupAccessor group, FeatureRendererMap renderers) {
        FeatureRenderer<?> renderer = renderers.getOrThrow(group.polydium$featureType());
        // Only a RenderTypeFeatureRenderer that keeps the inherited executeGroup is measured. Any
        // other renderer makes the frame unbounded.
        if (!(renderer instanceof RenderTypeFeatureRenderer<?> typed) || !PLAIN_EXECUTION.get(renderer.getClass())) {
            return false;
        }
        // The group's feature group index selects its entry in the renderer's group list.
        DrawGroup drawGroup = (DrawGroup) ((OutlineScissorRendererAccessor) typed).polydium$groups().get(group.polydium$featureGroupIndex());
        List<StagedVertexBuffer.Draw> draws = drawGroup.polydium$draws();
        List<PreparedRenderType> types = drawGroup.polydium$drawRenderTypes();
        // draws and types are parallel lists read at the same index.
        for (int i = 0; i < draws.size(); i++) {
            if (!includeDraw(draws.get(i), types.get(i))) return false;
        }
        return true;
    }

    private static boolean includeDraw(StagedVertexBuffer.Draw draw, PreparedRenderType type) {
        // An empty draw adds nothing to the bounds and does not block bounding.
        if (draw.isEmpty()) return true;
        RenderPipeline pipeline = type.pipeline();
        // Only the two outline pipelines are measured. Any other pipeline in an outline group
        // leaves the frame unbounded.
        if (pipeline != RenderPipelines.OUTLINE_CULL && pipeline != RenderPipelines.OUTLINE_NO_CULL) return false;
        Draw outline = (Draw) draw;
        float[] boxes = outline.polydium$outlineBoxes();
        Matrix4fc modelView = ((ModelView) type).polydium$modelView();
        if (boxes == null || modelView == null) return false;
        // CLIP = projection × model view, so a box corner is transformed by the model view first
        // and then projected to clip space.
        CLIP.set(PROJECTION).mul(MODEL_VIEW.set(modelView));
        // outlineBoxValues counts floats, not boxes, and may be smaller than the array. For
        // example, 12 values are read as two boxes of six.
        for (int offset = 0, end = outline.polydium$outlineBoxValues(); offset < end; offset += BOX_VALUES) {
            if (!includeBox(boxes, offset)) return false;
        }
        return true;
    }

    private static boolean includeBox(float[] boxes, int offset) {
        for (int i = offset; i < offset + BOX_VALUES; i++) {
            if (!Float.isFinite(boxes[i])) return false;
        }
        // Each of the 8 corners comes from one bit per axis: bit 0 picks x min or max, bit 1 picks
        // y, and bit 2 picks z. For example, bits = 5 (binary 101) gives (xMax, yMin, zMax).
        for (int bits = 0; bits < 8; bits++) {
            float x = boxes[offset + ((bits & 1) == 0 ? 0 : 3)];
            float y = boxes[offset + ((bits & 2) == 0 ? 1 : 4)];
            float z = boxes[offset + ((bits & 4) == 0 ? 2 : 5)];
            CLIP.transform(CORNER.set(x, y, z, 1.0));
            // The negated comparison also rejects a NaN w.
            if (!(CORNER.w >= MIN_CLIP_W)) return false;
            double ndcX = CORNER.x / CORNER.w;
            double ndcY = CORNER.y / CORNER.w;
            if (!Double.isFinite(ndcX) || !Double.isFinite(ndcY)) return false;
            minX = Math.min(minX, ndcX);
            minY = Math.min(minY, ndcY);
            maxX = Math.max(maxX, ndcX);
            maxY = Math.max(maxY, ndcY);
        }
        return true;
    }

    private static int startX(int viewportWidth) {
        // NDC maps to pixels as (ndc + 1) × 0.5 × size. With width 1000, minX −0.5 gives
        // floor(250) − 8 = 242, and maxX 0.5 gives ceil(750) + 8 = 758, both clamped to [0,
        // width].
        return (int) Math.max(0, Math.floor((minX + 1.0) * 0.5 * viewportWidth) - MARGIN);
    }

    private static int endX(int viewportWidth) {
        return (int) Math.min(viewportWidth, Math.ceil((maxX + 1.0) * 0.5 * viewportWidth) + MARGIN);
    }

    private static int startY(int viewportHeight) {
        return (int) Math.max(0, Math.floor((minY + 1.0) * 0.5 * viewportHeight) - MARGIN);
    }

    private static int endY(int viewportHeight) {
        return (int) Math.min(viewportHeight, Math.ceil((maxY + 1.0) * 0.5 * viewportHeight) + MARGIN);
    }

    private static boolean isVanillaChain() {
        for (String file : VANILLA_FILES) {
            Optional<Resource> resource = Minecraft.getInstance()
                    .getResourceManager()
                    .getResource(Identifier.withDefaultNamespace(file));
            // A present resource from any pack id other than "vanilla" means the chain may differ
            // from vanilla, so scissoring stays off.
            if (resource.isPresent() && !resource.get().sourcePackId().equals("vanilla")) return false;
        }
        return true;
    }

    /**
     * useChain reads the chain's passes through this, and isOutlinePass matches against them by
     * identity.
     */
    public interface Passes {
        List<PostPass> polydium$passes();
    }

    /**
     * includeDraw reads the boxes in groups of BOX_VALUES floats, in the layout measureVertices
     * writes. A null array makes the frame unbounded.
     */
    public interface Draw {
        void polydium$trackOutline();

        float[] polydium$outlineBoxes();

        int polydium$outlineBoxValues();
    }

    /**
     * The model view stored on a prepared render type, used with PROJECTION to build CLIP. A null
     * value makes the frame unbounded.
     */
    public interface ModelView {
        Matrix4fc polydium$modelView();

        void polydium$setModelView(Matrix4fc modelView);
    }

    /**
     * The two lists must have matching sizes, because includeGroup indexes both with the same
     * counter.
     */
    public interface DrawGroup {
        List<StagedVertexBuffer.Draw> polydium$draws();

        List<PreparedRenderType> polydium$drawRenderTypes();
    }
}
