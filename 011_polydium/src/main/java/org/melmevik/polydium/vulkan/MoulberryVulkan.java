/*
 * Renders ImGui draw data for two UI mods through the game's GPU abstraction, and stands in for
 * raw OpenGL calls those mods make when Vulkan is active. A mod calls init once, then newFrame and
 * renderDrawData each frame. renderDrawData copies all draw lists into shared vertex and index
 * buffers, draws them into that mod's own offscreen target and marks it drawn. composite then
 * blends the drawn targets of the listed mods over the main image. Texture ids are 1-based indexes
 * into one table shared by every mod, reused once their views close, each with a nearest-sampling
 * flag. The other static methods branch on VulkanActive.active, forwarding to OpenGL when it is
 * false and otherwise recording state, reading back depth, emulating occlusion queries or
 * resolving mod classes reflectively on first use.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_10789;
import net.minecraft.class_10868;
import net.minecraft.class_12137;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;
import org.melmevik.polydium.compat.Mods;
import org.melmevik.polydium.vulkan.compat.ColorTargetState;
import org.melmevik.polydium.vulkan.compat.GpuFormat;

/**
 * ImGui render backend shared by Flashback and Axiom: the draw lists and
 * <code>ImFontAtlas</code> are accessed reflectively. The texture table is
 * global, so ids handed out for one mod stay valid for the other.
 */
public final class MoulberryVulkan {
    // Texture id, 1-based; 0 means null.
    private static final List<GpuTextureView> VIEWS = new ArrayList<>();
    /**
     * Maps each registered view to its index in VIEWS, which is its id minus one; the default
     * return value of -1, set below, marks a view that has no id yet.
     */
    private static final Object2IntOpenHashMap<GpuTextureView> IDS = new Object2IntOpenHashMap<>();
    /**
     * Indexes in VIEWS whose views were closed and cleared by cleanupUnusedTextures; viewId takes
     * them last-in first-out before it grows the list.
     */
    private static final IntArrayList GAPS = new IntArrayList();
    /**
     * Holds ids (1-based, not indexes) that are drawn with the nearest sampler; every other id
     * samples linearly. An entry is dropped when its id is reclaimed, so a reused id starts
     * linear.
     */
    private static final IntOpenHashSet NEAREST = new IntOpenHashSet();
    /**
     * One view per raw texture, keyed by identity, so textureId hands out the same id for the same
     * texture on every call; a cached view is closed and dropped once its texture closes.
     */
    private static final Map<GpuTexture, GpuTextureView> TEXTURE_VIEWS = new IdentityHashMap<>();
    /**
     * Per-mod state keyed by mod id, created on first use by mod().
     */
    private static final Map<String, Mod> MODS = new HashMap<>();

    static {
        IDS.defaultReturnValue(-1);
    }

    /**
     * The constructor resolves every reflective handle, so an unsupported mod version throws here;
     * computeIfAbsent stores nothing when the constructor throws, so the next call tries again.
     */
    private static Mod mod(String name) {
        return MODS.computeIfAbsent(name, Mod::new);
    }

    /**
     * Must run before renderDrawData, which uploads the projection into the uniform buffer made
     * here. The 64-byte buffer holds one 4x4 float matrix and is created only once per mod, so a
     * repeated init only sets the backend flag again.
     */
    public static void init(String id) throws Throwable {
        Mod mod = mod(id);
        // With this flag ImGui may split large meshes into commands with nonzero vertex offsets,
        // which renderDrawData passes on to drawIndexed.
        mod.addBackendFlags.invoke(mod.getIO.invoke(), 8); // RendererHasVtxOffset
        GpuDevice device = RenderSystem.getDevice();
        if (mod.uniforms == null) {
            mod.uniforms = device.createBuffer(
                () -> id + " ImGui Uniforms", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, 64);
        }
    }

    public static void newFrame(String id) throws Throwable {
        // The atlas is uploaded lazily: after destroyFontsTexture clears it, the next newFrame
        // rebuilds it.
        if (mod(id).fontTexture == null) updateFontsTexture(id);
    }

    /**
     * The old texture and view are closed first, then a single-layer, single-level RGBA8 texture
     * of the reported size is filled from ImGui's RGBA32 pixels and its view is registered for an
     * id that the atlas then carries.
     */
    public static void updateFontsTexture(String id) throws Throwable {
        Mod mod = mod(id);
        destroyFontsTexture(id);
        Object atlas = mod.getFonts.invoke(mod.getIO.invoke());
        // The ImInt holders are out-parameters that getTexDataAsRGBA32 fills with the atlas width
        // and height.
        Object w = mod.newImInt.invoke();
        Object h = mod.newImInt.invoke();
        ByteBuffer pixels = (ByteBuffer) mod.getTexData.invoke(atlas, w, h);
        int width = (int) mod.imIntGet.invoke(w);
        int height = (int) mod.imIntGet.invoke(h);

        GpuDevice device = RenderSystem.getDevice();
        mod.fontTexture = device.createTexture(
            id + " ImGui Font Atlas", GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
            TextureFormat.RGBA8, width, height, 1, 1);
        device.createCommandEncoder().writeToTexture(
            mod.fontTexture, pixels, class_1011.class_1012.field_4997, 0, 0, 0, 0, width, height);
        // The new view takes a slot from GAPS if one is free, otherwise a new id; the old view's
        // id is reclaimed only by the next cleanupUnusedTextures after a draw.
        mod.fontView = device.createTextureView(mod.fontTexture);
        // The font atlas is referenced by its view's id.
        mod.setTexId.invoke(atlas, (long) viewId(mod.fontView));
    }

    /**
     * Fields already null are skipped, so a second call does nothing; the view is closed before
     * the texture it was made from.
     */
    public static void destroyFontsTexture(String id) {
        Mod mod = mod(id);
        if (mod.fontView != null) mod.fontView.close();
        if (mod.fontTexture != null) mod.fontTexture.close();
        mod.fontView = null;
        mod.fontTexture = null;
    }

    /**
     * Draws one ImGui frame into the mod's offscreen target and returns it, or returns null
     * without drawing when either framebuffer dimension or the list count is zero or negative.
     * Handles are rebound whenever the draw data class changes.
     */
    public static Object renderDrawData(String id, Object data) throws Throwable {
        Mod mod = mod(id);
        mod.bind(data.getClass());
        // Framebuffer pixels are display size times scale, truncated: a display 800 wide at scale
        // 1.5 gives 1200.
        int width = (int) ((float) mod.displaySizeX.invoke(data) * (float) mod.framebufferScaleX.invoke(data));
        int height = (int) ((float) mod.displaySizeY.invoke(data) * (float) mod.framebufferScaleY.invoke(data));
        int lists = (int) mod.cmdListsCount.invoke(data);
        if (width <= 0 || height <= 0 || lists <= 0) return null;

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        int indexSize = (int) mod.sizeOfImDrawIdx.invoke();
        long vertexBytes = (long) (int) mod.totalVtxCount.invoke(data) * (int) mod.sizeOfImDrawVert.invoke();
        long indexBytes = (long) (int) mod.totalIdxCount.invoke(data) * indexSize;
        // Both totals must fit in an int because the host buffers below are allocated with int
        // sizes and the draw offsets are ints.
        if (vertexBytes >= Integer.MAX_VALUE || indexBytes >= Integer.MAX_VALUE) {
            throw new IllegalStateException(
                "ImGui draw data too large: " + vertexBytes + " vertex bytes, " + indexBytes + " index bytes");
        }
        // The host copy grows with 4096 bytes of slack and is otherwise reused, so only a frame
        // larger than any before it reallocates; the GPU buffer below follows the same rule.
        if (mod.vertexHost == null || mod.vertexHost.capacity() < vertexBytes) {
            mod.vertexHost = ByteBuffer.allocateDirect((int) vertexBytes + 4096).order(ByteOrder.nativeOrder());
        }
        mod.vertexHost.clear();
        // Lists are appended back to back in list order; the running offsets in the draw loop rely
        // on this order.
        for (int i = 0; i < lists; i++) mod.vertexHost.put((ByteBuffer) mod.vtxBufferData.invoke(data, i));
        mod.vertexHost.flip();
        if (mod.vertexBuffer != null && mod.vertexBuffer.size() < vertexBytes) {
            mod.vertexBuffer.close();
            mod.vertexBuffer = null;
        }
        if (mod.vertexBuffer == null) {
            mod.vertexBuffer = device.createBuffer(
                () -> id + " ImGui Vtx", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, vertexBytes + 4096);
        }
        // Only this frame's bytes are written, through a slice, since the buffer may be larger
        // than needed.
        encoder.writeToBuffer(mod.vertexBuffer.slice(0, vertexBytes), mod.vertexHost);

        if (mod.indexHost == null || mod.indexHost.capacity() < indexBytes) {
            // Same growth rule as the vertex data, with 8192 bytes of slack.
            mod.indexHost = ByteBuffer.allocateDirect((int) indexBytes + 8192).order(ByteOrder.nativeOrder());
        }
        mod.indexHost.clear();
        for (int i = 0; i < lists; i++) mod.indexHost.put((ByteBuffer) mod.idxBufferData.invoke(data, i));
        mod.indexHost.flip();
        if (mod.indexBuffer != null && mod.indexBuffer.size() < indexBytes) {
            mod.indexBuffer.close();
            mod.indexBuffer = null;
        }
        if (mod.indexBuffer == null) {
            mod.indexBuffer = device.createBuffer(
                () -> id + " ImGui Idx", GpuBuffer.USAGE_INDEX | GpuBuffer.USAGE_COPY_DST, indexBytes + 8192);
        }
        encoder.writeToBuffer(mod.indexBuffer.slice(0, indexBytes), mod.indexHost);

        float displayPosX = (float) mod.displayPosX.invoke(data);
        float displayPosY = (float) mod.displayPosY.invoke(data);
        mod.setupUniforms(
            encoder, displayPosX, displayPosY,
            (float) mod.displaySizeX.invoke(data), (float) mod.displaySizeY.invoke(data));

        // The target is created on first use and resized only when the framebuffer size changed.
        mod.target = resize(mod.target, width, height, id + " ImGui");
        float fbScaleX = (float) mod.framebufferScaleX.invoke(data);
        float fbScaleY = (float) mod.framebufferScaleY.invoke(data);
        class_12137 linear = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
        class_12137 nearestSampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
        // Id bound last; -1 matches no id, so the first command with a positive id always binds.
        long bound = -1;

        try (RenderPass pass = encoder.createRenderPass(
            () -> id + " ImGui Render Pass", mod.target.method_71639(), OptionalInt.of(0))) {
            pass.setPipeline(Pipelines.IMGUI);
            pass.setVertexBuffer(0, mod.vertexBuffer);
            // A 2-byte index size selects field_27372 and any other size selects field_27373.
            pass.setIndexBuffer(
                mod.indexBuffer,
                indexSize == 2 ? com.mojang.blaze3d.vertex.VertexFormat.class_5595.field_27372
                    : com.mojang.blaze3d.vertex.VertexFormat.class_5595.field_27373
            );
            pass.setUniform("UBO", mod.uniforms);

            // All lists share one vertex and one index buffer, so each list's offsets are shifted by the lists before it.
            int globalVtxOffset = 0;
            int globalIdxOffset = 0;
            for (int list = 0; list < lists; list++) {
                int commands = (int) mod.cmdBufferSize.invoke(data, list);
                for (int c = 0; c < commands; c++) {
                    long textureId = (long) mod.cmdTextureId.invoke(data, list, c);
                    // Ids of 0 or below keep the previous binding, and consecutive commands with
                    // the same id bind once. An id past the table or whose view is closed binds
                    // nothing, yet is still remembered as bound.
                    if (textureId > 0 && textureId != bound) {
                        bound = textureId;
                        GpuTextureView view = textureId <= VIEWS.size() ? VIEWS.get((int) (textureId - 1)) : null;
                        if (view != null && !view.isClosed())
                            pass.bindTexture("Sampler0", view, NEAREST.contains((int) textureId) ? nearestSampler : linear);
                    }
                    mod.cmdClipRect.invoke(data, mod.clipRect, list, c);
                    // Clip rects are in display coordinates: subtracting the display origin and
                    // scaling gives framebuffer pixels, then the rect is clamped to the target.
                    // With display x 100 and scale 2, a clip x of 110 maps to pixel 20.
                    int x1 = Math.max((int) (((float) mod.vec4X.invoke(mod.clipRect) - displayPosX) * fbScaleX), 0);
                    int y1 = Math.max((int) (((float) mod.vec4Y.invoke(mod.clipRect) - displayPosY) * fbScaleY), 0);
                    int x2 = Math.min((int) (((float) mod.vec4Z.invoke(mod.clipRect) - displayPosX) * fbScaleX), width);
                    int y2 = Math.min((int) (((float) mod.vec4W.invoke(mod.clipRect) - displayPosY) * fbScaleY), height);
                    // Commands whose clamped rect is inverted draw nothing and are skipped.
                    if (x2 < x1 || y2 < y1) continue;
                    // A rect covering the whole target turns scissoring off instead of setting a
                    // full-size scissor.
                    if (x1 == 0 && x2 == width && y1 == 0 && y2 == height) {
                        pass.disableScissor();
                    } else {
                        // The scissor y is measured from the opposite edge: with height 600 and a
                        // clip from y 100 to 200, the scissor starts at 400 with height 100.
                        pass.enableScissor(x1, height - y2, x2 - x1, y2 - y1);
                    }
                    int idxCount = (int) mod.cmdElemCount.invoke(data, list, c);
                    // Each command's offsets are relative to its own list, so the running sums
                    // from earlier lists are added.
                    int vtxOffset = (int) mod.cmdVtxOffset.invoke(data, list, c) + globalVtxOffset;
                    int idxOffset = (int) mod.cmdIdxOffset.invoke(data, list, c) + globalIdxOffset;
                    pass.drawIndexed(vtxOffset, idxOffset, idxCount, 1);
                }
                globalVtxOffset += (int) mod.vtxBufferSize.invoke(data, list);
                globalIdxOffset += (int) mod.idxBufferSize.invoke(data, list);
            }
        }
        // Runs after every draw so ids of views closed during the frame become reusable.
        cleanupUnusedTextures();
        // Marks the target as drawn this frame; Mod.composite clears the mark before rendering the
        // overlay and checks it afterwards.
        mod.drawn = mod.target;
        return mod.target;
    }

    /** Does nothing to release an ID: closed views are reclaimed after drawing. */
    public static int viewId(GpuTextureView view) {
        // Closed views never get an id; 0 is the null id.
        if (view.isClosed()) return 0;
        int id = IDS.getInt(view);
        // IDS stores the index, so the id is one more: the first view ever registered gets index 0
        // and id 1.
        if (id >= 0) return id + 1;
        int index;
        // A freed slot is reused before the table grows: if the view with id 3 closed and was
        // cleaned up, the next new view gets id 3 again.
        if (!GAPS.isEmpty()) {
            index = GAPS.removeInt(GAPS.size() - 1);
            VIEWS.set(index, view);
        } else {
            index = VIEWS.size();
            VIEWS.add(view);
        }
        IDS.put(view, index);
        return index + 1;
    }

    /**
     * When VulkanActive.active is false the argument must be a class_10868 and its method_68427
     * value is returned as is; otherwise it must be a GpuTexture. Under Vulkan a closed texture
     * yields 0, and an open one gets a view made once and cached, so it keeps the same id while it
     * stays open.
     */
    public static int textureId(Object texture) {
        if (!VulkanActive.active) return ((class_10868) texture).method_68427();
        GpuTexture gpuTexture = (GpuTexture) texture;
        if (gpuTexture.isClosed()) return 0;
        return viewId(TEXTURE_VIEWS.computeIfAbsent(gpuTexture, RenderSystem.getDevice()::createTextureView));
    }

    /**
     * Same id as viewId, widened to long for callers that pass ids as longs.
     */
    public static long getTextureId(Object view) {
        return viewId((GpuTextureView) view);
    }

    /**
     * The long id is narrowed to int to match the int ids held in NEAREST.
     */
    public static void setSampleNearest(long id) {
        NEAREST.add((int) id);
    }

    /**
     * Removing an id that was never marked changes nothing.
     */
    public static void setSampleLinear(long id) {
        NEAREST.remove((int) id);
    }

    /**
     * The cached-view pass runs first because it closes views whose textures were closed, so the
     * table scan after it frees their ids in the same call.
     */
    private static void cleanupUnusedTextures() {
        TEXTURE_VIEWS.values().removeIf(view -> {
            if (!view.texture().isClosed()) return false;
            view.close();
            return true;
        });
        for (int i = 0; i < VIEWS.size(); i++) {
            GpuTextureView texView = VIEWS.get(i);
            if (texView == null || !texView.isClosed()) continue;
            // The slot is nulled rather than removed so every other id keeps its position; the
            // nearest flag for this id is cleared so a later view reusing it starts linear.
            GAPS.add(i);
            VIEWS.set(i, null);
            IDS.removeInt(texView);
            NEAREST.remove(i + 1);
        }
    }

    /** Draw everything queued this frame over <code>main</code>. Null when nothing was. */
    public static class_276 composite(class_276 main) throws Throwable {
        // Each mod draws over the previous result, so the mod listed later in FRONTENDS ends up on
        // top; mods that are not loaded or that composite themselves are skipped.
        class_276 out = main;
        for (String id : MoulberryVulkan.FRONTENDS) {
            if (!Mods.loaded(id) || mod(id).selfComposite) continue;
            out = mod(id).composite(out);
        }
        // Null means no mod drew over main.
        return out == main ? null : out;
    }

    /**
     * The order here sets the layering in composite.
     */
    private static final String[] FRONTENDS = {"flashback", "axiom"};

    /**
     * Creates a new class_6367 when there is none; otherwise calls method_1234 only when
     * field_1482 or field_1481 differs from the requested size, so an unchanged size keeps the
     * existing target as it is.
     */
    private static class_276 resize(class_276 target, int width, int height, String name) {
        if (target == null) return new class_6367(name, width, height, false);
        if (target.field_1482 != width || target.field_1481 != height) target.method_1234(width, height);
        return target;
    }

    /**
     * Under Vulkan every query returns 0, as there is no GL state to read.
     */
    public static int glGetInteger(int pname) {
        return VulkanActive.active ? 0 : GL11.glGetInteger(pname);
    }

    /**
     * Dropped under Vulkan; nothing records the binding.
     */
    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (!VulkanActive.active) GlStateManager._glBindFramebuffer(target, framebuffer);
    }

    /**
     * Dropped under Vulkan, like the framebuffer binding.
     */
    public static void _viewport(int x, int y, int width, int height) {
        if (!VulkanActive.active) GlStateManager._viewport(x, y, width, height);
    }

    /**
     * Id last passed to _bindTexture under Vulkan; glTexParameteri applies filter changes to this
     * id.
     */
    private static int boundTexture;

    /**
     * Under Vulkan only the id is remembered, so _bindTexture must come before the glTexParameteri
     * call it is meant to affect.
     */
    public static void _bindTexture(int id) {
        if (VulkanActive.active) boundTexture = id;
        else GlStateManager._bindTexture(id);
    }

    public static void glGetIntegerv(int pname, int[] params) {
        if (!VulkanActive.active) GL11.glGetIntegerv(pname, params);
    }

    /**
     * Under Vulkan only the min and mag filter settings matter: GL_NEAREST marks the bound id for
     * nearest sampling and any other value marks it linear. Both filters set the same flag, so
     * whichever is set last wins.
     */
    public static void glTexParameteri(int target, int pname, int param) {
        if (!VulkanActive.active) {
            GL11.glTexParameteri(target, pname, param);
        } else if (pname == GL11.GL_TEXTURE_MIN_FILTER || pname == GL11.GL_TEXTURE_MAG_FILTER) {
            if (param == GL11.GL_NEAREST) setSampleNearest(boundTexture);
            else setSampleLinear(boundTexture);
        }
    }

    /**
     * Under Vulkan nothing is deleted here; ids are reclaimed when their views close.
     */
    public static void _deleteTexture(int id) {
        if (!VulkanActive.active) GlStateManager._deleteTexture(id);
    }

    /**
     * Starts as GL_BACK so pipelines built before any glCullFace call are not tagged.
     */
    private static int cullFace = GL11.GL_BACK;

    /**
     * Under Vulkan the mode is only recorded; tagCullFace reads it.
     */
    public static void glCullFace(int mode) {
        if (VulkanActive.active) cullFace = mode;
        else GL11.glCullFace(mode);
    }

    /** Marks a pipeline to cull front faces when it is built while glCullFace(GL_FRONT) is in effect. */
    public static void tagCullFace(RenderPipeline pipeline) {
        // Any mode other than GL_FRONT, including GL_FRONT_AND_BACK, leaves the pipeline untagged.
        if (VulkanActive.active && cullFace == GL11.GL_FRONT) VulkanActive.CULL_FRONT.add(pipeline);
    }

    /**
     * Set to Void.class when the extension class or method is missing, so the lookup runs only
     * once and axiomCullFront stays null.
     */
    private static Class<?> axiomPipelineExt;
    private static MethodHandle axiomCullFront;

    /** Whether the pipeline culls front faces: tagged here, or through Axiom's pipeline extension. */
    public static boolean cullFront(RenderPipeline pipeline) {
        // Tagged pipelines answer first, with no reflective lookup.
        if (VulkanActive.CULL_FRONT.contains(pipeline)) return true;
        if (!Mods.loaded("axiom")) return false;
        try {
            if (axiomPipelineExt == null) {
                try {
                    axiomPipelineExt = Class.forName("com.moulberry.axiom.hooks.RenderPipelineExt");
                    axiomCullFront = MethodHandles.publicLookup().findVirtual(
                        axiomPipelineExt, "axiom$isCullFrontFaces", MethodType.methodType(boolean.class));
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    axiomPipelineExt = Void.class; // not available: only tagged pipelines cull front faces
                }
            }
            // The null check covers the Void.class case, and the instance check keeps pipelines
            // that do not implement the extension away from the handle.
            return axiomCullFront != null
                && axiomPipelineExt.isInstance(pipeline)
                && (boolean) axiomCullFront.invoke(pipeline);
        } catch (Throwable t) {
            // Failures other than a missing class or method, such as an access error, are wrapped
            // instead of falling back.
            throw new IllegalStateException("Axiom RenderPipelineExt", t);
        }
    }

    /** Flashback's depth blit writes a single float channel; everything else is RGBA8. */
    public static GpuFormat colorFormat(RenderPipeline pipeline) {
        // Matches the full location string, so every other pipeline of that mod is RGBA8.
        return pipeline.getLocation().toString().equals("flashback:pipeline/flashback_blit_depth")
            ? GpuFormat.R32_FLOAT : GpuFormat.RGBA8_UNORM;
    }

    // Target whose depth glReadPixels reads under Vulkan.
    private static class_276 boundDepth;
    /**
     * Reused across glReadPixels calls and replaced only when a larger region is read.
     */
    private static GpuBuffer depthBuffer;

    /**
     * Must be called before glReadPixels under Vulkan, which copies from the target recorded here.
     */
    public static void bindDepth(Object target) {
        boundDepth = (class_276) target;
    }

    /**
     * Under Vulkan format and type are not consulted: the region is copied as one 4-byte float per
     * pixel into pixels from index 0, so a 16 by 16 region is 1024 bytes and 256 floats. The copy
     * is recorded before XaeroVulkan.finish() is called, and the buffer is mapped after it.
     */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, float[] pixels) {
        if (!VulkanActive.active) {
            GL11.glReadPixels(x, y, width, height, format, type, pixels);
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        // Long arithmetic keeps large regions from overflowing int.
        long bytes = 4L * width * height;
        if (depthBuffer == null || depthBuffer.size() < bytes) {
            if (depthBuffer != null) depthBuffer.close();
            depthBuffer = device.createBuffer(
                () -> "Axiom depth readback", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, bytes);
        }
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.copyTextureToBuffer(boundDepth.method_30278(), depthBuffer, 0, () -> {}, 0, x, y, width, height);
        XaeroVulkan.finish();
        try (GpuBuffer.MappedView view = encoder.mapBuffer(depthBuffer.slice(0, bytes), true, false)) {
            view.data().asFloatBuffer().get(pixels, 0, width * height);
        }
        // Remap the read depths when the depth range is zero-to-one.
        if (VulkanActive.zZeroToOne()) for (int i = 0; i < width * height; i++) pixels[i] = (pixels[i] + 1) * 0.5f;
    }

    /** Reads depth asynchronously; the future completes once the copy has finished. */
    public static CompletableFuture<float[]> readDepth(Object target, int x, int y, int width, int height) {
        // Unlike glReadPixels, each call makes its own buffer, so calls may overlap. The buffer is
        // mapped inside the copy callback and closed there whether or not mapping succeeds.
        CompletableFuture<float[]> future = new CompletableFuture<>();
        GpuDevice device = RenderSystem.getDevice();
        long bytes = 4L * width * height;
        GpuBuffer buffer = device.createBuffer(
            () -> "Axiom depth readback", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, bytes);
        CommandEncoder encoder = device.createCommandEncoder();
        encoder.copyTextureToBuffer(
            ((class_276) target).method_30278(), buffer, 0, () -> {
                try (GpuBuffer.MappedView view = encoder.mapBuffer(buffer.slice(0, bytes), true, false)) {
                    float[] pixels = new float[width * height];
                    view.data().asFloatBuffer().get(pixels);
                    future.complete(pixels);
                } finally {
                    buffer.close();
                }
            }, 0, x, y, width, height);
        return future;
    }

    // Readback buffers keyed by the texture output, kept until closeDownload or until the output is collected.
    private static final Map<Object, GpuBuffer> FLASHBACK_DOWNLOADS = new WeakHashMap<>();

    /**
     * Copies the whole texture into a buffer kept per output; finishDownload with the same output
     * reads it back. The buffer is reused while it is large enough: a 1920 by 1080 output needs
     * 8,294,400 bytes.
     */
    public static void startDownload(Object output, GpuTexture texture, int width, int height) {
        long bytes = 4L * width * height;
        GpuBuffer downloadBuffer = FLASHBACK_DOWNLOADS.get(output);
        if (downloadBuffer == null || downloadBuffer.size() < bytes) {
            if (downloadBuffer != null) downloadBuffer.close();
            downloadBuffer = RenderSystem.getDevice().createBuffer(
                () -> "Flashback texture output buffer", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, bytes);
            FLASHBACK_DOWNLOADS.put(output, downloadBuffer);
        }
        RenderSystem.getDevice().createCommandEncoder()
            .copyTextureToBuffer(texture, downloadBuffer, 0, () -> {}, 0);
    }

    /**
     * Copies 4 bytes per pixel into a new class_1011 of the given size, writing to the address
     * from method_67769. startDownload must have run for the same output with at least this size;
     * the buffer stays registered until closeDownload.
     */
    public static Object finishDownload(Object output, int width, int height) {
        XaeroVulkan.finish();
        class_1011 image = new class_1011(class_1011.class_1012.field_4997, width, height, false);
        try (GpuBuffer.MappedView view = RenderSystem.getDevice().createCommandEncoder()
            .mapBuffer(FLASHBACK_DOWNLOADS.get(output).slice(0, 4L * width * height), true, false)) {
            MemoryUtil.memCopy(MemoryUtil.memAddress(view.data()), image.method_67769(), 4L * width * height);
        }
        return image;
    }

    /**
     * Closing an output that has no download does nothing.
     */
    public static void closeDownload(Object output) {
        GpuBuffer downloadBuffer = FLASHBACK_DOWNLOADS.remove(output);
        if (downloadBuffer != null) downloadBuffer.close();
    }

    /**
     * Maps each emulated GL query id to a Vulkan query pool holding a single occlusion query.
     */
    private static final Map<Integer, Long> QUERY_POOLS = new HashMap<>();
    /**
     * Ids start at 1 and only increase; deleted ids are not handed out again.
     */
    private static int nextQuery = 1;
    /**
     * Pool of the query begun last; glEndQuery ends the query in this pool, so each begin must be
     * followed by its end before another begin.
     */
    private static long activePool;

    /**
     * Under Vulkan each id gets its own one-query pool on the active device; a failed creation
     * goes through VulkanUtils.crashIfFailure.
     */
    public static int glGenQueries() {
        if (!VulkanActive.active) return GL31C.glGenQueries();
        VulkanDevice device = VulkanDevice.active;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkQueryPoolCreateInfo info = VkQueryPoolCreateInfo.calloc(stack)
                .sType$Default().queryType(VK12.VK_QUERY_TYPE_OCCLUSION).queryCount(1);
            LongBuffer pPool = stack.callocLong(1);
            VulkanUtils.crashIfFailure(device, VK12.vkCreateQueryPool(device.vkDevice(), info, null, pPool), "Cannot create occlusion query pool");
            QUERY_POOLS.put(nextQuery, pPool.get(0));
        }
        return nextQuery++;
    }

    public static void glBeginQuery(int target, int id) {
        if (!VulkanActive.active) {
            GL31C.glBeginQuery(target, id);
            return;
        }
        activePool = QUERY_POOLS.get(id);
        // The query is reset before it begins because Vulkan requires a reset before use. No
        // control flags are passed, so the query is not precise and a visible result only promises
        // a nonzero count.
        VkCommandBuffer cmd = VulkanDevice.active.createCommandEncoder().commandBuffer();
        VK12.vkCmdResetQueryPool(cmd, activePool, 0, 1);
        VK12.vkCmdBeginQuery(cmd, activePool, 0, 0);
    }

    public static void glEndQuery(int target) {
        if (!VulkanActive.active) GL31C.glEndQuery(target);
        else VK12.vkCmdEndQuery(VulkanDevice.active.createCommandEncoder().commandBuffer(), activePool, 0);
    }

    /**
     * pname is used only by OpenGL. Under Vulkan the result is always the sample count, read as 64
     * bits after waiting and clamped to Integer.MAX_VALUE, so a count of 3,000,000,000 returns
     * 2,147,483,647.
     */
    public static int glGetQueryObjecti(int id, int pname) {
        if (!VulkanActive.active) return GL31C.glGetQueryObjecti(id, pname);
        XaeroVulkan.finish();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer pResult = stack.callocLong(1);
            VulkanUtils.crashIfFailure(VulkanDevice.active, VK12.vkGetQueryPoolResults(VulkanDevice.active.vkDevice(), QUERY_POOLS.get(id), 0, 1, pResult, Long.BYTES, VK12.VK_QUERY_RESULT_WAIT_BIT | VK12.VK_QUERY_RESULT_64_BIT), "Cannot fetch query result");
            return (int) Math.min(pResult.get(0), Integer.MAX_VALUE);
        }
    }

    /**
     * Unknown or already deleted ids are ignored.
     */
    public static void glDeleteQueries(int id) {
        if (!VulkanActive.active) {
            GL31C.glDeleteQueries(id);
            return;
        }
        Long pool = QUERY_POOLS.remove(id);
        if (pool != null) VK12.vkDestroyQueryPool(VulkanDevice.active.vkDevice(), pool, null);
    }

    // Axiom's ChunkRenderOverrider.hasOverridenChunksChanged, looked up on first use.
    private static MethodHandle axiomChunksChanged;

    /**
     * Returns false without any lookup when the mod is not loaded. The static method is found on
     * first call and cached; unlike cullFront, a missing class or method is not tolerated and
     * surfaces as IllegalStateException. invokeExact works because the boolean cast matches the
     * looked-up type exactly.
     */
    public static boolean axiomChunksChanged() {
        if (!Mods.loaded("axiom")) return false;
        try {
            if (axiomChunksChanged == null) {
                axiomChunksChanged = MethodHandles.publicLookup().findStatic(
                    Class.forName("com.moulberry.axiom.render.ChunkRenderOverrider"),
                    "hasOverridenChunksChanged", MethodType.methodType(boolean.class));
            }
            return (boolean) axiomChunksChanged.invokeExact();
        } catch (Throwable t) {
            throw new IllegalStateException("Axiom ChunkRenderOverrider", t);
        }
    }

    // Block face culling is turned off while Flashback exports with an orthographic projection.
    private static MethodHandle exportJob;
    private static MethodHandle exportSettings;
    private static MethodHandle exportProjection;
    /**
     * Set when the export classes or methods cannot be found, after which useBlockFaceCulling
     * returns its argument without trying again.
     */
    private static boolean noExportProjection;

    /**
     * Only ever turns culling off: false passes through, and true becomes false only while an
     * export job exists whose projection is ORTHOGRAPHIC.
     */
    public static boolean useBlockFaceCulling(boolean selected) {
        if (!selected || noExportProjection || !Mods.loaded("flashback")) return selected;
        try {
            if (exportJob == null) {
                try {
                    MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                    Class<?> jobType = Class.forName("com.moulberry.flashback.exporting.ExportJob");
                    Class<?> settingsType = Class.forName("com.moulberry.flashback.exporting.ExportSettings");
                    exportSettings = lookup.findVirtual(jobType, "getSettings",
                        MethodType.methodType(settingsType));
                    exportProjection = lookup.findVirtual(settingsType, "projection",
                        MethodType.methodType(Class.forName(
                            "com.moulberry.flashback.combo_options.ExportProjection")));
                    // exportJob is assigned last, so a non-null exportJob means all three handles
                    // are ready. A missing field raises NoSuchFieldException, which the inner
                    // catch does not take, so the outer catch wraps it.
                    exportJob = lookup.findStaticGetter(Class.forName("com.moulberry.flashback.Flashback"),
                        "EXPORT_JOB", jobType);
                } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                    noExportProjection = true;
                    return selected;
                }
            }
            Object job = exportJob.invoke();
            if (job == null) return selected; // no export running
            // The projection is compared by enum constant name, so no compile-time reference to
            // the mod's enum is needed.
            return !"ORTHOGRAPHIC".equals(
                ((Enum<?>) exportProjection.invoke(exportSettings.invoke(job))).name());
        } catch (Throwable t) {
            throw new IllegalStateException("Flashback export settings", t);
        }
    }

    /**
     * Static members only; never instantiated.
     */
    private MoulberryVulkan() {}

    /**
     * Per-mod reflective handles, GPU resources and offscreen targets. The final handles are found
     * once in the constructor; the draw-data handles are rebound by bind whenever the draw data
     * class changes.
     */
    private static final class Mod {
        final String name;

        final MethodHandle getIO, drawOverlay, isActive, inGameUi;
        final MethodHandle windowWidth, windowHeight;
        final MethodHandle frameX, frameY, frameWidth, frameHeight;
        final MethodHandle viewportSizeX, viewportSizeY;
        final MethodHandle addBackendFlags, getFonts, getTexData, setTexId, newImInt, imIntGet;
        /**
         * Rebound by bind for each new draw data class.
         */
        MethodHandle displaySizeX, displaySizeY, displayPosX, displayPosY, framebufferScaleX, framebufferScaleY,
            cmdListsCount, totalVtxCount, totalIdxCount, sizeOfImDrawVert, sizeOfImDrawIdx,
            vtxBufferData, idxBufferData, cmdBufferSize, cmdTextureId, cmdClipRect, cmdElemCount,
            cmdIdxOffset, cmdVtxOffset, vtxBufferSize, idxBufferSize, vec4X, vec4Y, vec4Z, vec4W;
        /**
         * Class the draw-data handles were bound for; bind returns at once while it matches.
         */
        Class<?> drawDataClass;
        /**
         * A single ImVec4 reused as the out-parameter for every clip rect query.
         */
        Object clipRect;

        /**
         * uniforms is made by init; vertexBuffer and indexBuffer grow with the frame; quads holds
         * the two composite quads and is made once at 240 bytes.
         */
        GpuBuffer uniforms, vertexBuffer, indexBuffer, quads;
        ByteBuffer vertexHost, indexHost;
        /**
         * One 4x4 float matrix: 16 floats of 4 bytes.
         */
        final ByteBuffer uniformHost = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
        /**
         * Twelve vertices of 20 bytes each: four floats and one packed color int.
         */
        final ByteBuffer quadHost = ByteBuffer.allocateDirect(240).order(ByteOrder.nativeOrder());
        /**
         * uploaded holds the last matrix written to uniforms. It starts all zero, so the first
         * call always uploads because matrix[15] is 1.
         */
        final float[] matrix = new float[16], uploaded = new float[16];

        GpuTexture fontTexture;
        GpuTextureView fontView;
        /**
         * target is where renderDrawData draws; drawn is set to it after a draw and cleared at the
         * start of composite; composite is the window-sized result.
         */
        class_276 target, composite, drawn;

        // Whether the mod composites its own UI (its UI class has a compositeOnTop field).
        final boolean selfComposite;

        /**
         * One id selects one set of UI and size-tracker classes and every other id the other set.
         * All handles are resolved up front, so any missing member fails construction with
         * IllegalStateException rather than failing mid-frame.
         */
        Mod(String name) {
            this.name = name;
            boolean flashback = name.equals("flashback");
            try {
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                Class<?> ui = Class.forName(
                    flashback ? "com.moulberry.flashback.editor.ui.ReplayUI" : "com.moulberry.axiom.editor.EditorUI");
                Class<?> windowSizeTracker = Class.forName(
                    flashback ? "com.moulberry.flashback.WindowSizeTracker"
                        : "com.moulberry.axiom.utils.WindowSizeTracker");
                // getIO returns the mod's own ImGui binding type, so the other types live in its package.
                Method io = ui.getMethod("getIO");
                // Classes are loaded through the UI class's loader so the binding types come from
                // the same copy the mod uses.
                String lib = io.getReturnType().getPackageName();
                Class<?> imInt = Class.forName(lib + ".type.ImInt", true, ui.getClassLoader());
                Class<?> fontAtlas = Class.forName(lib + ".ImFontAtlas", true, ui.getClassLoader());
                this.getIO = lookup.unreflect(io);
                this.drawOverlay = lookup.findStatic(ui, "drawOverlay", MethodType.methodType(void.class));
                this.isActive = lookup.findStatic(ui, "isActive", MethodType.methodType(boolean.class));
                // Only one of the two mods has this in-game check; for the other the handle is
                // null and composite treats the check as false.
                this.inGameUi = flashback ? null : lookup.findStatic(
                    Class.forName("com.moulberry.axiom.editor.ImageReferenceWindows"),
                    "hasReferenceInGameUI", MethodType.methodType(boolean.class));
                this.windowWidth = lookup.findStatic(windowSizeTracker, "getWidth",
                    MethodType.methodType(int.class, class_1041.class));
                this.windowHeight = lookup.findStatic(windowSizeTracker, "getHeight",
                    MethodType.methodType(int.class, class_1041.class));
                this.frameX = lookup.findStaticGetter(ui, "frameX", int.class);
                this.frameY = lookup.findStaticGetter(ui, "frameY", int.class);
                this.frameWidth = lookup.findStaticGetter(ui, "frameWidth", int.class);
                this.frameHeight = lookup.findStaticGetter(ui, "frameHeight", int.class);
                this.viewportSizeX = lookup.findStaticGetter(ui, "viewportSizeX", int.class);
                this.viewportSizeY = lookup.findStaticGetter(ui, "viewportSizeY", int.class);
                this.addBackendFlags = lookup.findVirtual(io.getReturnType(), "addBackendFlags",
                    MethodType.methodType(void.class, int.class));
                this.getFonts = lookup.findVirtual(io.getReturnType(), "getFonts", MethodType.methodType(fontAtlas));
                this.getTexData = lookup.findVirtual(
                    fontAtlas, "getTexDataAsRGBA32", MethodType.methodType(ByteBuffer.class, imInt, imInt));
                // setTexID takes a long or, in other versions, an int.
                this.setTexId = MoulberryVulkan.virtualOr(
                    lookup, fontAtlas, "setTexID", MethodType.methodType(void.class, long.class),
                    MethodType.methodType(void.class, int.class));
                this.newImInt = lookup.findConstructor(imInt, MethodType.methodType(void.class));
                this.imIntGet = lookup.findVirtual(imInt, "get", MethodType.methodType(int.class));
                // getFields returns public fields only, inherited ones included.
                this.selfComposite = Arrays.stream(ui.getFields()).anyMatch(f -> f.getName().equals("compositeOnTop"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unsupported " + name + " version for Vulkan", e);
            }
        }

        /**
         * drawDataClass is assigned last, so if any lookup throws, the next call tries the whole
         * binding again.
         */
        void bind(Class<?> data) throws ReflectiveOperationException {
            if (data == drawDataClass) return;
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodType noneFloat = MethodType.methodType(float.class);
            MethodType noneInt = MethodType.methodType(int.class);
            MethodType intInt = MethodType.methodType(int.class, int.class);
            MethodType intIntInt = MethodType.methodType(int.class, int.class, int.class);
            MethodType intBuf = MethodType.methodType(ByteBuffer.class, int.class);
            // ImVec4 is looked up in the draw data's package and through its loader.
            Class<?> vec4 = Class.forName(
                data.getPackageName() + ".ImVec4", true, data.getClassLoader());

            this.displaySizeX = lookup.findVirtual(data, "getDisplaySizeX", noneFloat);
            this.displaySizeY = lookup.findVirtual(data, "getDisplaySizeY", noneFloat);
            this.displayPosX = lookup.findVirtual(data, "getDisplayPosX", noneFloat);
            this.displayPosY = lookup.findVirtual(data, "getDisplayPosY", noneFloat);
            this.framebufferScaleX = lookup.findVirtual(data, "getFramebufferScaleX", noneFloat);
            this.framebufferScaleY = lookup.findVirtual(data, "getFramebufferScaleY", noneFloat);
            this.cmdListsCount = lookup.findVirtual(data, "getCmdListsCount", noneInt);
            this.totalVtxCount = lookup.findVirtual(data, "getTotalVtxCount", noneInt);
            this.totalIdxCount = lookup.findVirtual(data, "getTotalIdxCount", noneInt);
            this.sizeOfImDrawVert = lookup.findStatic(data, "sizeOfImDrawVert", noneInt);
            this.sizeOfImDrawIdx = lookup.findStatic(data, "sizeOfImDrawIdx", noneInt);
            this.vtxBufferData = lookup.findVirtual(data, "getCmdListVtxBufferData", intBuf);
            this.idxBufferData = lookup.findVirtual(data, "getCmdListIdxBufferData", intBuf);
            this.vtxBufferSize = lookup.findVirtual(data, "getCmdListVtxBufferSize", intInt);
            this.idxBufferSize = lookup.findVirtual(data, "getCmdListIdxBufferSize", intInt);
            this.cmdBufferSize = lookup.findVirtual(data, "getCmdListCmdBufferSize", intInt);
            // The texture id getter returns a long or an int; virtualOr adapts the int form so
            // callers always receive a long.
            this.cmdTextureId = MoulberryVulkan.virtualOr(
                lookup, data, "getCmdListCmdBufferTextureId", intIntInt.changeReturnType(long.class), intIntInt);

            // The clip rect getter takes its arguments in one of two orders depending on the version.
            MethodType rect = MethodType.methodType(void.class, vec4, int.class, int.class);
            try {
                this.cmdClipRect = lookup.findVirtual(data, "getCmdListCmdBufferClipRect", rect);
            } catch (NoSuchMethodException ignored) {
                // permuteArguments maps the new order (data, rect, list, command) onto the old one
                // (data, list, command, rect): old argument 1 takes new argument 2, old 2 takes
                // new 3 and old 3 takes new 1.
                this.cmdClipRect = MethodHandles.permuteArguments(
                    lookup.findVirtual(data, "getCmdListCmdBufferClipRect",
                        MethodType.methodType(void.class, int.class, int.class, vec4)),
                    rect.insertParameterTypes(0, data), 0, 2, 3, 1);
            }

            this.cmdElemCount = lookup.findVirtual(data, "getCmdListCmdBufferElemCount", intIntInt);
            this.cmdIdxOffset = lookup.findVirtual(data, "getCmdListCmdBufferIdxOffset", intIntInt);
            this.cmdVtxOffset = lookup.findVirtual(data, "getCmdListCmdBufferVtxOffset", intIntInt);
            this.vec4X = lookup.findGetter(vec4, "x", float.class);
            this.vec4Y = lookup.findGetter(vec4, "y", float.class);
            this.vec4Z = lookup.findGetter(vec4, "z", float.class);
            this.vec4W = lookup.findGetter(vec4, "w", float.class);
            MethodType nothing = MethodType.methodType(void.class);
            try {
                // Constructor failures are wrapped because invoke declares Throwable.
                this.clipRect = lookup.findConstructor(vec4, nothing).invoke();
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }

            this.drawDataClass = data;
        }

        /**
         * Builds an orthographic projection for the rect with left l, top t, width w and height h.
         * With l=0, t=0, w=800, h=600: matrix[0]=0.0025 and matrix[12]=-1 map x 0..800 to -1..1,
         * while matrix[5]=-1/300 and matrix[13]=1 map y 0..600 to 1..-1. Entries never set stay 0.
         */
        void setupUniforms(CommandEncoder encoder, float l, float t, float w, float h) {
            float r = l + w;
            float b = t + h;

            // When VulkanActive.zZeroToOne() is true, z is scaled and offset by 0.5, mapping -1..1
            // to 0..1; otherwise z passes through.
            if (VulkanActive.zZeroToOne()) {
                matrix[10] = 0.5f;
                matrix[14] = 0.5f;
            } else {
                matrix[10] = 1.0f;
                matrix[14] = 0.0f;
            }
            matrix[15] = 1.0f;
            matrix[0] = 2.0f / (r - l);
            matrix[5] = 2.0f / (t - b);
            matrix[12] = (r + l) / (l - r);
            matrix[13] = (t + b) / (b - t);

            // Skip the upload when the projection hasn't changed.
            if (Arrays.equals(matrix, uploaded)) return;
            System.arraycopy(matrix, 0, uploaded, 0, 16);
            // asFloatBuffer writes through a view and leaves uniformHost's position at 0, so all
            // 64 bytes are uploaded.
            uniformHost.clear();
            uniformHost.asFloatBuffer().put(matrix);
            encoder.writeToBuffer(uniforms.slice(), uniformHost);
        }

        /**
         * Returns the window-sized image with the world and the UI layered, or main unchanged when
         * the UI is not showing or nothing was drawn this frame.
         */
        class_276 composite(class_276 main) throws Throwable {
            drawn = null;
            // Drawing the overlay renders the UI, which sets drawn.
            if (RenderSystem.isOnRenderThread()) drawOverlay.invoke();

            // Nothing to composite unless the UI is showing and drew this frame.
            boolean editorActive = (boolean) isActive.invoke();
            if (!editorActive && (inGameUi == null || !(boolean) inGameUi.invoke())) return main;
            if (drawn == null) return main;

            // The composite target follows the window size reported by the mod's size tracker.
            class_1041 window = class_310.method_1551().method_22683();
            this.composite = resize(
                composite, (int) windowWidth.invoke(window), (int) windowHeight.invoke(window), name + " composite"
            );

            boolean blitWorld = true;
            float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
            // While the editor is active the world is placed inside its frame, whose rect divided
            // by the viewport size gives the bounds. A 960 by 540 frame at 480,270 in a 1920 by
            // 1080 viewport gives u0=v0=0.25 and u1=v1=0.75. A frame of 1 pixel or less in either
            // direction skips the world blit.
            if (editorActive) {
                int w = (int) frameWidth.invoke(), h = (int) frameHeight.invoke();
                blitWorld = w > 1 && h > 1;
                float sx = (int) viewportSizeX.invoke(), sy = (int) viewportSizeY.invoke();
                u0 = (int) frameX.invoke() / sx;
                v0 = (int) frameY.invoke() / sy;
                u1 = u0 + w / sx;
                v1 = v0 + h / sy;
            }

            // The first six vertices place the world, the next six cover the whole target for the
            // UI.
            ByteBuffer vertices = quadHost.clear();
            quad(vertices, u0, v0, u1, v1);
            quad(vertices, 0, 0, 1, 1);
            vertices.flip();
            GpuDevice device = RenderSystem.getDevice();
            CommandEncoder encoder = device.createCommandEncoder();
            // Created once with the 240 bytes of both quads; every later frame writes the same
            // size.
            if (quads == null) {
                quads = device.createBuffer(
                    () -> name + " composite quads", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST,
                    vertices.remaining());
            }
            encoder.writeToBuffer(quads.slice(), vertices);
            // The identity uniform is static and shared by both mods, created once with its data.
            if (identity == null) {
                ByteBuffer data = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
                data.asFloatBuffer().put(new float[]{
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1
                });
                identity = device.createBuffer(() -> "ImGui composite identity", GpuBuffer.USAGE_UNIFORM, data);
            }

            try (RenderPass pass = encoder.createRenderPass(
                () -> name + " composite",
                composite.method_71639(),
                OptionalInt.of(0)
            )) {
                pass.setPipeline(Pipelines.COMPOSITE);
                pass.setUniform("UBO", identity);
                pass.setVertexBuffer(0, quads);
                // The UI is drawn after the world so it blends on top; both use nearest sampling.
                if (blitWorld) {
                    pass.bindTexture("Sampler0", main.method_71639(),
                        RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                    pass.draw(0, 6);
                }
                pass.bindTexture("Sampler0", drawn.method_71639(),
                    RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
                pass.draw(6, 6);
            }
            return this.composite;
        }

        /**
         * Appends six vertices, two triangles, for the rect from u0,v0 to u1,v1 in 0..1 screen
         * space; a u range of 0.25..0.75 becomes x from -0.5 to 0.5.
         */
        private static void quad(ByteBuffer buffer, float u0, float v0, float u1, float v1) {
            // Positions in NDC with y flipped; the texture coordinates always cover the whole texture.
            float left = u0 * 2 - 1, right = u1 * 2 - 1;
            float bot = -(v1 * 2 - 1), top = -(v0 * 2 - 1);
            float[][] verts = {
                {left, bot, 0, 0}, {right, bot, 1, 0}, {right, top, 1, 1},
                {left, bot, 0, 0}, {right, top, 1, 1}, {left, top, 0, 1}
            };
            for (float[] v : verts) {
                // Each vertex is 20 bytes, matching FORMAT; -1 sets every color bit, so the vertex
                // color is opaque white.
                buffer.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]).putFloat(v[3]).putInt(-1);
            }
        }
    }

    // Finds the method with the wanted type, or adapts the one with the older type to it.
    private static MethodHandle virtualOr(
        MethodHandles.Lookup lookup, Class<?> owner, String name, MethodType wanted, MethodType older
    ) throws ReflectiveOperationException {
        // explicitCastArguments adapts the older handle: a long argument is narrowed to int and an
        // int result widened to long, so callers always use the wanted type.
        try {
            return lookup.findVirtual(owner, name, wanted);
        } catch (NoSuchMethodException e) {
            return MethodHandles.explicitCastArguments(
                lookup.findVirtual(owner, name, older), wanted.insertParameterTypes(0, owner));
        }
    }

    /**
     * Uniform buffer with an identity matrix, made on the first composite and shared by every mod.
     */
    private static GpuBuffer identity;

    /**
     * Both pipelines use the same shader, vertex format, UBO and sampler; they differ only in
     * location and blending.
     */
    private static final class Pipelines {
        private static final class_2960 SHADER = class_2960.method_60655("polydium", "core/imgui");
        /**
         * Two position floats, then UV0 and Color, giving the 20-byte layout of ImGui's vertices
         * and of the composite quads.
         */
        private static final VertexFormat FORMAT = VertexFormat.builder()
            .add("Position", VulkanConst.vertexElement(VertexFormatElement.Type.FLOAT, 2))
            .add("UV0", VertexFormatElement.UV0)
            .add("Color", VertexFormatElement.COLOR)
            .build();

        /**
         * Draws the UI itself into the mod's target with translucent blending.
         */
        private static final RenderPipeline IMGUI = pipeline("imgui", BlendFunction.TRANSLUCENT);
        // Premultiplied blending, so each layer composites on top of what is already there.
        private static final RenderPipeline COMPOSITE = pipeline("imgui_composite", new BlendFunction(
            SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA
        ));

        /**
         * Culling is off so triangles of either winding are drawn; depth and color target settings
         * go through VulkanRenderPipeline.
         */
        private static RenderPipeline pipeline(String name, BlendFunction blend) {
            RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(class_2960.method_60655("polydium", "pipeline/" + name))
                .withVertexShader(SHADER)
                .withFragmentShader(SHADER)
                .withUniform("UBO", class_10789.field_60031)
                .withSampler("Sampler0")
                .withCull(false)
                .withVertexFormat(FORMAT, com.mojang.blaze3d.vertex.VertexFormat.class_5596.field_27379);
            VulkanRenderPipeline.withDepth(builder, null);
            return VulkanRenderPipeline.withColor(builder, new ColorTargetState(blend)).build();
        }
    }
}
