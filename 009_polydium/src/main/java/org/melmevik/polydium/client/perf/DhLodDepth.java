/*
 * Writes the depth of Distant Horizons' LOD rendering into the main render target's depth, so
 * later depth-tested drawing sees the distant terrain. Distant Horizons is reached only through
 * method handles resolved by name once, so the class loads whether or not the mod is present.
 * ready and patchFade decide whether the path may run at all. lodsApplied and skyDeferred arm and
 * disarm it, and fill consumes the arming with one depth-only draw. The LOD depth comes either as
 * a wrapped texture view or as an OpenGL texture id that gets its own wrapper.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import lombok.experimental.UtilityClass;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.vulkan.VulkanActive;

@UtilityClass
public class DhLodDepth {
    /**
     * When false, resolve is never called, every handle below stays null, and ready returns true
     * without checking anything else.
     */
    public final boolean LOADED = FabricLoader.getInstance().isModLoaded("distanthorizons");

    /**
     * Hook names passed to PolydiumMixinPlugin.farSkyHooked; ready requires the Blaze hook or both
     * GL hooks, depending on the engine.
     */
    private final String BLAZE_HOOK = "polydium$dhBlazeLodsApplied";
    private final String GL_HOOK = "polydium$dhGlLodsApplied";
    private final String GL_FADE_HOOK = "polydium$dhGlFadeSource";
    private final String SAMPLER = "DhDepthSampler";
    /**
     * patchFade looks for both of these expressions in the fade shaders; if either is missing, the
     * shader is left as is and the path is disabled.
     */
    private final String REVERSED_GROUND = "(mcFragmentDepth > 0)";
    private final String GROUND = "(mcFragmentDepth < 1.0)";

    /**
     * Writes depth only, never colour, with a LESS test and no culling. The fill draw sends just
     * three vertices through it.
     */
    private final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(class_2960.method_60655("polydium", "pipeline/dh_lod_depth"))
            .withSampler(SAMPLER)
            .withCull(false)
            .withVertexShader(class_2960.method_60655("polydium", "core/occlusion_depth_gl"))
            .withFragmentShader(class_2960.method_60655("polydium", "core/dh_lod_depth_gl"))
            .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
            .withColorWrite(false)
            .withDepthWrite(true)
            .withDepthTestFunction(DepthTestFunction.LESS_DEPTH_TEST)
            .build();

    private final MethodHandle RENDER_PROXY;
    private final MethodHandle ENGINE;
    private final MethodHandle BLAZE_DEPTH;
    private final MethodHandle GL_DEPTH;
    private final MethodHandle SUCCESS;
    private final MethodHandle PAYLOAD;
    private final MethodHandle WRAPPED;

    static {
        // Handle order: render proxy getter, engine getter, Blaze depth, GL depth id, result
        // success, result payload, unwrap. A failed resolve leaves all seven null, and ready then
        // returns false.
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
     * Set by lodsApplied, cleared by skyDeferred, and consumed by fill. fill therefore draws at
     * most once per lodsApplied call.
     */
    private boolean applied;
    /**
     * Nothing in this class clears it, so one fade shader that cannot be patched disables the path
     * from then on.
     */
    private volatile boolean fadeUnpatched;

    private GpuTexture glTexture;
    private GpuTextureView glTextureView;
    /**
     * -1 differs from any real id, so the first glView call builds the wrapper before glTexture is
     * read.
     */
    private int glId = -1;

    private MethodHandle[] resolve() {
        try {
            var loader = DhLodDepth.class.getClassLoader();
            // Loads each class without initializing it. publicLookup can reach only public
            // members, so each class and member named here must be public.
            var delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed", false, loader);
            var proxy = Class.forName("com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy", false, loader);
            var result = Class.forName("com.seibel.distanthorizons.api.objects.DhApiResult", false, loader);
            var unsafe = Class.forName("com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper", false, loader);
            var lookup = MethodHandles.publicLookup();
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
            // A missing class or member returns null instead of failing static initialization.
            return null;
        }
    }

    public boolean ready() {
        if (!LOADED) return true;
        if (RENDER_PROXY == null || fadeUnpatched) return false;
        var engine = engine();
        // The Blaze engine needs only its hook. OpenGL also needs Vulkan inactive and both GL
        // hooks. Any other engine, or null from a failed lookup, gives false.
        if ("BLAZE_3D".equals(engine)) return PolydiumMixinPlugin.farSkyHooked(BLAZE_HOOK);
        boolean gl = !VulkanActive.active;
        return "OPEN_GL".equals(engine) && gl && PolydiumMixinPlugin.farSkyHooked(GL_HOOK, GL_FADE_HOOK);
    }

    public String patchFade(String id, String source) {
        if (!LOADED) return source;
        // Only the two vanilla fade shaders are rewritten; every other source is returned
        // unchanged.
        if (!id.endsWith("fade/blaze/vanilla_fade.fsh") && !id.endsWith("fade/gl/vanilla_fade.frag")) return source;
        // Pulls both comparisons in by 5e-6, so a depth of 3e-6 no longer passes the first test
        // and 0.999998 no longer passes the second.
        if (source.contains(REVERSED_GROUND) && source.contains(GROUND)) return source
                .replace(REVERSED_GROUND, "(mcFragmentDepth > 5e-6)")
                .replace(GROUND, "(mcFragmentDepth < 1.0 - 5e-6)");
        fadeUnpatched = true;
        return source;
    }

    private String engine() {
        try {
            var proxy = RENDER_PROXY.invoke();
            // Returns the engine enum's constant name. A null proxy, or anything thrown by the
            // handles, yields null.
            return proxy == null ? null : ((Enum<?>) ENGINE.invoke(proxy)).name();
        } catch (Throwable e) {
            return null;
        }
    }

    public void skyDeferred() {
        applied = false;
    }

    public void lodsApplied() {
        applied = true;
    }

    public void fill() {
        // The flag is cleared before any lookup, so if no depth view is available this request is
        // dropped rather than retried on a later call.
        if (!applied) return;
        applied = false;
        var main = class_310.method_1551().method_1522();
        var depth = depthView(main);
        if (depth == null) return;
        // The pass targets main's colour and depth views, and try-with-resources ends it even if
        // draw throws.
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Polydium DH LOD depth", main.method_71639(), OptionalInt.empty(), main.method_71640(), OptionalDouble.empty())) {
            draw(pass, depth);
        }
    }

    private void draw(RenderPass pass, GpuTextureView depth) {
        pass.setPipeline(PIPELINE);
        // Nearest filtering keeps the sampled LOD depth values unblended.
        pass.bindTexture(SAMPLER, depth, RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
        pass.draw(0, 3);
    }

    private GpuTextureView depthView(class_276 main) {
        try {
            var proxy = RENDER_PROXY.invoke();
            if (proxy == null) return null;
            var engine = ((Enum<?>) ENGINE.invoke(proxy)).name();
            if ("BLAZE_3D".equals(engine)) {
                var result = BLAZE_DEPTH.invoke(proxy);
                if (!(boolean) SUCCESS.invoke(result)) return null;
                // The unwrapped payload must be an Object array whose second element is a
                // GpuTextureView. Any other shape returns null, and a too-short array throws and
                // is caught below.
                return ((Object[]) WRAPPED.invoke(PAYLOAD.invoke(result)))[1] instanceof GpuTextureView view ? view : null;
            }
            if (!"OPEN_GL".equals(engine)) return null;
            var result = GL_DEPTH.invoke(proxy);
            // On OpenGL the payload is an int texture id, which glView wraps.
            return (boolean) SUCCESS.invoke(result) ? glView((int) PAYLOAD.invoke(result), main) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private GpuTextureView glView(int id, class_276 main) {
        int width = main.field_1482;
        int height = main.field_1481;
        // Rebuilds the wrapper when the id changes or main's size changes. The wrapper always
        // takes main's width and height.
        if (id != glId || glTexture.getWidth(0) != width || glTexture.getHeight(0) != height) {
            // Only the view is closed here; the old texture's close does nothing.
            if (glTextureView != null) glTextureView.close();
            // The GL texture belongs to Distant Horizons, so closing the wrapper must not delete it
            glTexture = new class_10868(GpuTexture.USAGE_TEXTURE_BINDING, "Distant Horizons depth", TextureFormat.DEPTH32, width, height, 1, 1, id) {
                @Override
                public void close() {
                }
            };
            glTextureView = RenderSystem.getDevice().createTextureView(glTexture);
            glId = id;
        }
        return glTextureView;
    }
}
