/*
 * Writes Distant Horizons' LOD depth into the main depth buffer after DH has drawn its LODs for a
 * frame. At class load, method handles into DH's API are resolved once. ready() checks those
 * handles, the fade-shader patch and the mixin hooks. skyDeferred() and lodsApplied() set a
 * per-frame flag that fill() clears. When the flag is set, fill() fetches DH's depth texture and
 * draws a fullscreen triangle with a GREATER_THAN depth test. For DH's OpenGL engine, the raw GL
 * id is wrapped in a cached GlTexture, which is rebuilt only when the id or the size of the main
 * target changes.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;

/**
 * Writes Distant Horizons' LOD depth into the main render target's depth buffer once DH has applied
 * its LODs for the frame. DH's depth texture is fetched through its API, either as a Blaze texture
 * view or as a raw OpenGL texture id that is wrapped here.
 */
public final class DhLodDepth {
    /**
     * Every other path checks this flag. When it is false, ready() reports true, patchFade passes
     * every shader through and no DH class is ever looked up.
     */
    public static final boolean LOADED = FabricLoader.getInstance().isModLoaded("distanthorizons");

    /**
     * These hook names are handed to PolydiumMixinPlugin.farSkyHooked. The Blaze engine needs only
     * this one, while the OpenGL engine needs both GL_HOOK and GL_FADE_HOOK.
     */
    private static final String BLAZE_HOOK = "polydium$dhBlazeLodsApplied";
    private static final String GL_HOOK = "polydium$dhGlLodsApplied";
    private static final String GL_FADE_HOOK = "polydium$dhGlFadeSource";

    /** Sampler uniform read by {@code core/dh_lod_depth}. */
    private static final String SAMPLER = "DhDepthSampler";

    // Comparisons in DH's vanilla fade shaders; patchFade moves both off the exact depth bounds.
    private static final String REVERSED_GROUND = "(mcFragmentDepth > 0)";
    private static final String GROUND = "(mcFragmentDepth < 1.0)";

    // Fullscreen triangle that writes depth only where it is greater (reversed depth), no color writes.
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/dh_lod_depth"))
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform(SAMPLER, UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withCull(false)
            .withVertexShader(Identifier.fromNamespaceAndPath("polydium", "core/occlusion_depth"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("polydium", "core/dh_lod_depth"))
            .withShaderDefine("REVERSED_DEPTH")
            .withColorTargetState(new ColorTargetState(Optional.empty(), ColorTargetState.DEFAULT.format(), 0))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN, true))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    // DH's API is reached reflectively; all handles are null when DH is absent or does not match.
    private static final MethodHandle RENDER_PROXY, ENGINE, BLAZE_DEPTH, GL_DEPTH, SUCCESS, PAYLOAD, WRAPPED;

    static {
        // resolve() runs only when DH is loaded. A null array leaves all seven handles null, and
        // because RENDER_PROXY is null, ready() then stays false for the whole session.
        MethodHandle[] h = LOADED ? resolve() : null;
        // The indices must match the order of the array built in resolve(): proxy getter, engine,
        // Blaze depth, GL depth, success, payload, then unwrap.
        RENDER_PROXY = h == null ? null : h[0];
        ENGINE = h == null ? null : h[1];
        BLAZE_DEPTH = h == null ? null : h[2];
        GL_DEPTH = h == null ? null : h[3];
        SUCCESS = h == null ? null : h[4];
        PAYLOAD = h == null ? null : h[5];
        WRAPPED = h == null ? null : h[6];
    }

    private DhLodDepth() {}

    /**
     * {@code DhApi.Delayed.renderProxy}, the proxy's rendering engine and both depth-texture getters,
     * the result's {@code success}/{@code payload} fields, and
     * {@code IDhApiUnsafeWrapper.getWrappedMcObject}. Null if any of them cannot be found.
     */
    private static MethodHandle[] resolve() {
        try {
            ClassLoader cl = DhLodDepth.class.getClassLoader();
            // Passing false as the second argument looks each class up without running its static
            // initialiser.
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed", false, cl);
            Class<?> proxy = Class.forName("com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy", false, cl);
            Class<?> result = Class.forName("com.seibel.distanthorizons.api.objects.DhApiResult", false, cl);
            Class<?> unsafe = Class.forName("com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper", false, cl);
            // A public lookup reaches only public members, so a non-public member makes the lookup
            // throw.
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
        } catch (ReflectiveOperationException | LinkageError e) {
            // Any missing class or member discards the whole set, so the handles are either all
            // usable or all null.
            return null;
        }
    }

    /**
     * True when DH is absent, or when its API resolved, the fade shaders were patched and the hooks
     * for DH's current engine are in place. On OpenGL the device backend must be OpenGL as well.
     */
    public static boolean ready() {
        if (!LOADED) return true;
        if (RENDER_PROXY == null || fadeUnpatched) return false;

        // engine() returns null on any failure, and null matches neither engine string, so ready()
        // then returns false.
        String engine = engine();
        if ("BLAZE_3D".equals(engine)) return PolydiumMixinPlugin.farSkyHooked(BLAZE_HOOK);

        // The OpenGL path wraps DH's raw texture id in a GlTexture, which only makes sense when
        // the device itself runs on OpenGL.
        boolean gl = "OpenGL".equals(RenderSystem.getDevice().getDeviceInfo().backendName());
        return "OPEN_GL".equals(engine) && gl
                && PolydiumMixinPlugin.farSkyHooked(GL_HOOK, GL_FADE_HOOK);
    }

    /** Widens DH's fade shader depth comparisons by a small margin; other shaders pass through. */
    public static String patchFade(String id, String source) {
        // Only the two vanilla fade shaders are matched, by the suffix of their id; everything
        // else is returned unchanged.
        if (!LOADED || !(id.endsWith("fade/blaze/vanilla_fade.fsh") || id.endsWith("fade/gl/vanilla_fade.frag"))) return source;
        // Both comparisons must be present, so a shader is either patched completely or not at
        // all.
        if (!source.contains(REVERSED_GROUND) || !source.contains(GROUND)) {
            // The expected comparisons are missing, so ready() reports false from now on.
            fadeUnpatched = true;
            return source;
        }
        // For example, a fragment at depth 1e-6 passed the old test "> 0" but fails "> 5e-6".
        // Likewise, a fragment at 0.999999 passed "< 1.0" but now fails "< 1.0 - 5e-6".
        return source
                .replace(REVERSED_GROUND, "(mcFragmentDepth > 5e-6)")
                .replace(GROUND, "(mcFragmentDepth < 1.0 - 5e-6)");
    }

    // Set by patchFade during shader compilation and read by ready().
    private static volatile boolean fadeUnpatched;

    /** The engine name, read out of DH's current render proxy. */
    private static String engine() {
        try {
            Object proxy = RENDER_PROXY.invoke();
            // getRenderingEngine returns an enum, and its name() is compared against "BLAZE_3D"
            // and "OPEN_GL". A null proxy yields null.
            return proxy == null ? null : ((Enum<?>) ENGINE.invoke(proxy)).name();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * This per-frame flag is set by lodsApplied(), cleared by skyDeferred() and consumed by
     * fill(). It is not volatile, so all three are expected on the same thread.
     */
    private static boolean applied;

    /**
     * Clearing the flag makes the next fill() draw nothing unless lodsApplied() is called in
     * between.
     */
    public static void skyDeferred() {
        applied = false;
    }

    /** One of DH's LOD passes has been applied this frame. */
    public static void lodsApplied() {
        applied = true;
    }

    /**
     * Draws DH's LOD depth into {@code host}, or into a fresh pass on the main render target when
     * {@code host} is null. Does nothing unless LODs were applied since the last call.
     */
    public static void fill(RenderPass host) {
        if (!applied) return;
        // The flag is cleared before the depth lookup, so a failed lookup is not retried until DH
        // applies its LODs again.
        applied = false;

        // The main target supplies the size for the GL wrapper, and the attachments for the
        // fallback pass.
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        GpuTextureView depth = depthView(main);
        if (depth == null) return;

        // A supplied pass is drawn into with whatever attachments and state it already has, and it
        // is left open for the caller.
        if (host != null) {
            draw(host, depth);
            return;
        }

        // Both clear values are empty, so the existing colour and depth contents are kept. The
        // pipeline's depth test then keeps only LOD depths greater than those already stored.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Polydium DH LOD depth",
                main.getColorTextureView(), Optional.empty(),
                main.getDepthTextureView(), OptionalDouble.empty())) {
            draw(pass, depth);
        }
    }

    private static void draw(RenderPass pass, GpuTextureView depth) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
        // Nearest filtering with clamp-to-edge reads each depth texel exactly, never an average of
        // neighbouring depths.
        pass.setUniform(SAMPLER, depth, RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST));
        // This draws three vertices and one instance: a single triangle covering the screen. No
        // vertex buffer is set here.
        pass.draw(3, 1, 0, 0);
    }

    /**
     * DH's depth texture. Blaze hands out a wrapped pair whose second entry is the depth view; the raw
     * GL id goes through a view of a lazily built wrapper instead. Null for any other engine, on a
     * failed result, or on any error.
     */
    private static GpuTextureView depthView(RenderTarget main) {
        try {
            Object proxy = RENDER_PROXY.invoke();
            if (proxy == null) return null;
            // The engine is read again on every call rather than cached, so the branch always
            // follows the proxy's current engine.
            String engine = ((Enum<?>) ENGINE.invoke(proxy)).name();

            if ("BLAZE_3D".equals(engine)) {
                Object result = BLAZE_DEPTH.invoke(proxy);
                if (!(boolean) SUCCESS.invoke(result)) return null;
                // The unwrapped payload is cast to an Object[] and its second entry is used.
                // Anything other than a GpuTextureView gives null, which makes fill() skip the
                // draw.
                Object[] wrapper = (Object[]) WRAPPED.invoke(PAYLOAD.invoke(result));
                return wrapper[1] instanceof GpuTextureView view ? view : null;
            }

            if ("OPEN_GL".equals(engine)) {
                Object result = GL_DEPTH.invoke(proxy);
                // On success, the payload is the GL texture id, unboxed to an int and wrapped by
                // glView.
                return (boolean) SUCCESS.invoke(result) ? glView((int) PAYLOAD.invoke(result), main) : null;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The cached wrapper is keyed by GL id; -1 marks that no wrapper has been built yet. glTexture
     * is only dereferenced once the id has matched an earlier build.
     */
    private static int glId = -1;
    private static GpuTexture glTexture;
    private static GpuTextureView glTextureView;

    /**
     * A view of a GL texture DH owns, rebuilt when the id or the target's size changes.
     */
    private static GpuTextureView glView(int id, RenderTarget main) {
        // The wrapper takes its size from the main target rather than from DH's texture, so the
        // two are assumed to match.
        int w = main.width;
        int h = main.height;
        // For example, id 7 at 1920x1080 returns the cached view every frame. After a resize to
        // 2560x1440, or when DH hands out a different id, the view and texture are rebuilt.
        if (id == glId
                && glTexture.getWidth(0) == w && glTexture.getHeight(0) == h) return glTextureView;
        // Only the view is closed; closing the texture itself is a no-op here.
        if (glTextureView != null) glTextureView.close();

        // The wrapper describes DH's existing id as a single-layer, single-mip D32_FLOAT texture
        // of the target's size.
        glTexture = new GlTexture(4 /*TEXTURE_2D*/, "Distant Horizons depth", GpuFormat.D32_FLOAT,
                w, h, /*layers*/ 1, /*mips*/ 1, id, null) {
            // The texture belongs to DH, so it is never freed here.
            @Override public void close() { }
        };
        glTextureView = RenderSystem.getDevice().createTextureView(glTexture);
        glId = id;
        return glTextureView;
    }

}
