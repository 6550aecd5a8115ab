/*
 * Copies the LOD depth texture from Distant Horizons into the main render target's depth buffer
 * with a depth-only draw. Each frame, lodsApplied raises a flag that fill consumes once, and
 * skyDeferred lowers it, so fill draws only after LODs were applied in the same frame. depthView
 * asks the render proxy which engine is active. Under BLAZE_3D it unwraps a GpuTextureView from
 * the API result; under OPEN_GL it wraps the returned GL texture id in a cached GlTexture. ready
 * reports whether the needed mixin hooks are in place and whether the fade shader was patched;
 * patchFade widens that shader's depth tests.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.vulkan.VulkanActive;

/**
 * Copies the Distant Horizons LOD depth texture into the main render target's depth buffer.
 *
 * <p>The DH API is reached through method handles, so nothing here links against DH when it is absent.
 */
public final class DhLodDepth {
    /**
     * Read once at class initialisation. When false, no reflection is attempted, all handles stay
     * null, and ready returns true at once so callers are never held back.
     */
    public static final boolean LOADED = FabricLoader.getInstance().isModLoaded("distanthorizons");

    /**
     * Hook names checked through PolydiumMixinPlugin.farSkyHooked: BLAZE_3D needs only BLAZE_HOOK,
     * while OPEN_GL needs both GL_HOOK and GL_FADE_HOOK.
     */
    private static final String BLAZE_HOOK = "polydium$dhBlazeLodsApplied";
    private static final String GL_HOOK = "polydium$dhGlLodsApplied";
    private static final String GL_FADE_HOOK = "polydium$dhGlFadeSource";
    private static final String SAMPLER = "DhDepthSampler";
    /**
     * Exact substrings patchFade must find in the fade shader. If either is missing, fadeUnpatched
     * is set and ready returns false from then on.
     */
    private static final String REVERSED_GROUND = "(mcFragmentDepth > 0)";
    private static final String GROUND = "(mcFragmentDepth < 1.0)";
    /**
     * Writes no colour (write mask 0) and writes depth under LESS_THAN, so a fragment replaces
     * stored depth only where it is nearer. The empty vertex format means the three-vertex draw
     * carries no vertex data.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/dh_lod_depth"))
        .withSampler(SAMPLER)
        .withCull(false)
        .withVertexShader(Identifier.fromNamespaceAndPath("polydium", "core/occlusion_depth_gl"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("polydium", "core/dh_lod_depth_gl"))
        .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
        .withColorTargetState(new ColorTargetState(Optional.empty(), 0))
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN, true))
        .build();

    /**
     * Either all seven handles are set together or all are null; ready uses RENDER_PROXY alone as
     * the null check.
     */
    private static final MethodHandle RENDER_PROXY;
    private static final MethodHandle ENGINE;
    private static final MethodHandle BLAZE_DEPTH;
    private static final MethodHandle GL_DEPTH;
    private static final MethodHandle SUCCESS;
    private static final MethodHandle PAYLOAD;
    private static final MethodHandle WRAPPED;

    static {
        // resolve returns a complete array or null, so one test decides every field below.
        MethodHandle[] handles = LOADED ? resolve() : null;
        RENDER_PROXY = handles == null ? null : handles[0];
        ENGINE = handles == null ? null : handles[1];
        BLAZE_DEPTH = handles == null ? null : handles[2];
        GL_DEPTH = handles == null ? null : handles[3];
        SUCCESS = handles == null ? null : handles[4];
        PAYLOAD = handles == null ? null : handles[5];
        WRAPPED = handles == null ? null : handles[6];
    }

    /**
     * Set by lodsApplied and cleared by skyDeferred and by fill itself. fadeUnpatched is volatile
     * so that a write from patchFade is seen by ready whichever thread each runs on.
     */
    private static boolean applied;
    private static volatile boolean fadeUnpatched;
    /**
     * The value -1 means no wrapper has been built yet. glView compares the id first, so glTexture
     * is not read while it is still null.
     */
    private static int glId = -1;
    private static GpuTexture glTexture;
    private static GpuTextureView glTextureView;

    private DhLodDepth() {
    }

    /**
     * Loads the API classes with initialize set to false and looks up public members only. Array
     * order must match the indices read in the static block; any missing class or member yields
     * null.
     */
    private static MethodHandle[] resolve() {
        try {
            ClassLoader loader = DhLodDepth.class.getClassLoader();
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed", false, loader);
            Class<?> proxy = Class.forName("com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy", false, loader);
            Class<?> result = Class.forName("com.seibel.distanthorizons.api.objects.DhApiResult", false, loader);
            Class<?> unsafe = Class.forName("com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper", false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return new MethodHandle[] {
                lookup.findStaticGetter(delayed, "renderProxy", proxy),
                lookup.unreflect(proxy.getMethod("getRenderingEngine")),
                lookup.unreflect(proxy.getMethod("getDhDepthTextureBlazeWrapper")),
                lookup.unreflect(proxy.getMethod("getDhDepthTextureGlId")),
                lookup.findGetter(result, "success", boolean.class),
                lookup.findGetter(result, "payload", Object.class),
                lookup.findVirtual(unsafe, "getWrappedMcObject", MethodType.methodType(Object.class))
            };
        } catch (ReflectiveOperationException | LinkageError exception) {
            return null;
        }
    }

    /**
     * Returns false while the engine cannot be read, because a null engine matches neither name.
     * For OPEN_GL it also requires that VulkanActive is off; BLAZE_3D skips that check.
     */
    public static boolean ready() {
        if (!LOADED) return true;
        if (RENDER_PROXY == null || fadeUnpatched) return false;
        String engine = engine();
        if ("BLAZE_3D".equals(engine)) return PolydiumMixinPlugin.farSkyHooked(BLAZE_HOOK);
        boolean gl = !VulkanActive.active;
        return "OPEN_GL".equals(engine) && gl && PolydiumMixinPlugin.farSkyHooked(GL_HOOK, GL_FADE_HOOK);
    }

    /**
     * Touches only the two fade shader ids. Comparisons against 0 and 1.0 gain a margin of 5e-6;
     * for example, a depth of 3e-6 passes the old "> 0" test but fails the new "> 5e-6" test.
     * fadeUnpatched is never reset.
     */
    public static String patchFade(String id, String source) {
        if (!LOADED || !(id.endsWith("fade/blaze/vanilla_fade.fsh") || id.endsWith("fade/gl/vanilla_fade.frag"))) return source;
        if (!source.contains(REVERSED_GROUND) || !source.contains(GROUND)) {
            fadeUnpatched = true;
            return source;
        }
        return source.replace(REVERSED_GROUND, "(mcFragmentDepth > 5e-6)")
            .replace(GROUND, "(mcFragmentDepth < 1.0 - 5e-6)");
    }

    /**
     * Returns null if the proxy is null or any handle call throws.
     */
    private static String engine() {
        try {
            Object proxy = RENDER_PROXY.invoke();
            return proxy == null ? null : ((Enum<?>) ENGINE.invoke(proxy)).name();
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Clears the pending fill for this frame.
     */
    public static void skyDeferred() {
        applied = false;
    }

    /**
     * Records that LODs were applied this frame, so the next {@link #fill} draws.
     */
    public static void lodsApplied() {
        applied = true;
    }

    /**
     * Returns silently when no depth view is available. The pass binds the main colour and depth
     * views with empty clear values, so their existing contents are kept and only drawn over.
     */
    public static void fill() {
        if (!applied) return;
        applied = false; // one fill per applied frame
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        GpuTextureView depth = depthView(main);
        if (depth == null) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "Polydium DH LOD depth",
            main.getColorTextureView(), OptionalInt.empty(),
            main.getDepthTextureView(), OptionalDouble.empty())) {
            draw(pass, depth);
        }
    }

    private static void draw(RenderPass pass, GpuTextureView depth) {
        pass.setPipeline(PIPELINE);
        // A NEAREST, clamp-to-edge sampler, so depth texels are read exactly and never blended
        // with their neighbours.
        pass.bindTexture(SAMPLER, depth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
        pass.draw(0, 3);
    }

    /**
     * Queries the engine on every call, and turns any throwable into null so that fill skips the
     * frame.
     */
    private static GpuTextureView depthView(RenderTarget main) {
        try {
            Object proxy = RENDER_PROXY.invoke();
            if (proxy == null) return null;
            String engine = ((Enum<?>) ENGINE.invoke(proxy)).name();
            if ("BLAZE_3D".equals(engine)) {
                Object result = BLAZE_DEPTH.invoke(proxy);
                if (!(boolean) SUCCESS.invoke(result)) return null;
                Object unsafe = PAYLOAD.invoke(result);
                // The wrapped object is read as an array, and only its element at index 1 is kept,
                // and only when it is a GpuTextureView.
                Object resource = ((Object[]) WRAPPED.invoke(unsafe))[1];
                return resource instanceof GpuTextureView view ? view : null;
            }
            if (!"OPEN_GL".equals(engine)) return null;
            Object result = GL_DEPTH.invoke(proxy);
            // On OPEN_GL the payload is an Integer holding the GL texture id.
            return (boolean) SUCCESS.invoke(result) ? glView(((Integer) PAYLOAD.invoke(result)).intValue(), main) : null;
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * The wrapper takes its size from the main target, not from the texture. It is rebuilt when
     * the id, width or height changes, after the previous view is closed.
     */
    private static GpuTextureView glView(int id, RenderTarget main) {
        int width = main.width;
        int height = main.height;
        if (id != glId || glTexture.getWidth(0) != width || glTexture.getHeight(0) != height) {
            if (glTextureView != null) glTextureView.close();
            // Usage 4 is texture binding. The GL texture belongs to Distant Horizons, so closing the wrapper must not delete it.
            glTexture = new GlTexture(4, "Distant Horizons depth", TextureFormat.DEPTH32, width, height, 1, 1, id) {
                @Override public void close() {}
            };
            glTextureView = RenderSystem.getDevice().createTextureView(glTexture);
            glId = id;
        }
        return glTextureView;
    }
}
