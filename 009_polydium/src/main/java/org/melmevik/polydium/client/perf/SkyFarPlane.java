/*
 * Rewrites vanilla and mod sky vertex shaders so the sky's clip-space depth sits at or just inside
 * the far plane. It also builds far-depth copies of sky pipelines and decides each frame whether
 * the sky may be deferred until after terrain. patch records which shader ids were rewritten, and
 * allPatched, the mod-loaded flags and the reflected nuit and overflowanimations readers all feed
 * canDefer. A caller that gets true hands the sky draw to defer and later calls drawDeferred,
 * which runs it with isDrawing reporting true. Apart from PATCHED and voxyClampPatched, the
 * mutable state is plain static fields with no synchronization.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10789;
import net.minecraft.class_12076;
import net.minecraft.class_2874;
import net.minecraft.class_290;
import net.minecraft.class_2960;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;

// patches sky shaders so their depth lands on the far plane, letting the sky be drawn after terrain
public final class SkyFarPlane {
    /**
     * Shader define that turns the depth override on; every far pipeline carries it.
     */
    private static final String DEFINE = "POLYDIUM_FAR_PLANE";
    /**
     * When also defined, this forces z to equal w. Its #ifdef block comes second, so it overrides
     * the DEFINE block.
     */
    private static final String EXACT_DEFINE = "POLYDIUM_FAR_PLANE_EXACT";
    /**
     * String.replace inserts the depth override after every occurrence of this line, so a shader
     * lacking it is left unpatched.
     */
    private static final String POSITION = "gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);";
    private static final String CIRRUS_POSITION = "gl_Position = clipPosition;";

    /**
     * Every one of these must be in PATCHED before allPatched can return true.
     */
    private static final Set<String> SHADERS = Set.of(
        "minecraft:shaders/core/sky.vsh",
        "minecraft:shaders/core/stars.vsh",
        "minecraft:shaders/core/position_color.vsh",
        "minecraft:shaders/core/position_tex.vsh");
    /**
     * Patched with the vanilla position line, and required by allPatched only when nuit is loaded.
     */
    private static final String NUIT_END_SKY_SHADER = "minecraft:shaders/core/position_tex_color.vsh";
    
    private static final String CIRRUS_MASK_SHADER = "cirrus:shaders/core/cirrus_cloud_mask.vsh";
    
    // mod shader ids and the position line to patch after in each
    private static final Map<String, String> MOD_SHADERS = Map.of(
        "nuit:shaders/core/mono_color_skybox.vsh", POSITION,
        "nuit:shaders/core/textured_skybox.vsh", POSITION,
        "nuit:shaders/core/multi_textured_skybox.vsh", POSITION,
        "cirrus:shaders/core/cirrus_aurora.vsh", CIRRUS_POSITION,
        CIRRUS_MASK_SHADER, CIRRUS_POSITION,
        "cirrus:shaders/core/cirrus_lightning_sky.vsh", CIRRUS_POSITION,
        "cirrus:shaders/core/cirrus_milky_way.vsh", CIRRUS_POSITION,
        "cirrus:shaders/core/cirrus_stars.vsh", "gl_Position = ProjMat * ModelViewMat * vec4(expandedPosition, 1.0);");

    // ids of shaders whose position line was found and patched
    private static final Set<String> PATCHED = ConcurrentHashMap.newKeySet();

    private static final boolean SKYBOXIFY = FabricLoader.getInstance().isModLoaded("skyboxify");
    private static final String SKYBOXIFY_SHADER = "skyboxify:shaders/core/custom_skybox.vsh";

    private static final boolean NUIT = FabricLoader.getInstance().isModLoaded("nuit");
    private static final boolean CIRRUS = FabricLoader.getInstance().isModLoaded("cirrus");

    // mixin hooks that must have applied before the sky of that mod can be deferred
    private static final String[] NUIT_HOOKS = { "polydium$farNuitBackendPipeline" };
    private static final String[] CIRRUS_HOOKS = { "polydium$farCirrusPipeline", "polydium$keepCirrusDepth" };

    /**
     * Far copies keyed by pipeline identity, so each source instance gets exactly one copy; these
     * maps are not synchronized.
     */
    private static final Map<RenderPipeline, RenderPipeline> FAR = new IdentityHashMap<>();
    private static final Map<RenderPipeline, RenderPipeline> FAR_DEPTH_WRITE = new IdentityHashMap<>();
    /**
     * Sky draw held between defer and drawDeferred; it is null when nothing is pending.
     */
    private static Runnable deferredSky;
    private static boolean drawing;
    private static boolean drawingSun;
    /**
     * One-shot veto set by blockNextDefer and cleared by the next canDefer call, whatever that
     * call returns.
     */
    private static boolean blockDefer;

    static {
        // Loads these mod classes without initializing them, only when the mod is present; a
        // missing class is ignored.
        if (NUIT) preload("me.flashyreese.mods.nuit.render.NuitRenderBackend");
        if (CIRRUS) preload("com.jvn.cirrus.client.render.CirrusVertexBuffer");
    }

    public static final class Pipelines {
        public static final RenderPipeline SKY = far("sky_far", "sky", class_290.field_1592, VertexFormat.class_5596.field_27381)
            .withUniform("Fog", class_10789.field_60031)
            .build();

        public static final RenderPipeline SUNRISE_SUNSET = far("sunrise_sunset_far", "position_color", class_290.field_1576, VertexFormat.class_5596.field_27381)
            .withBlend(BlendFunction.TRANSLUCENT)
            .build();

        public static final RenderPipeline STARS = far("stars_far", "stars", class_290.field_1592, VertexFormat.class_5596.field_27382)
            .withBlend(BlendFunction.OVERLAY)
            .build();

        public static final RenderPipeline CELESTIAL = far("celestial_far", "position_tex", class_290.field_1585, VertexFormat.class_5596.field_27382)
            .withSampler("Sampler0")
            .withBlend(BlendFunction.OVERLAY)
            .build();

        // the sun always goes exactly onto the far plane
        public static final RenderPipeline SUN = copy(CELESTIAL, "_sun", EXACT_DEFINE, false);

        /**
         * Uses the same shader name for both stages, sets DEFINE and turns depth writes off;
         * callers then add their own uniforms, samplers and blend before build.
         */
        private static RenderPipeline.Builder far(String name, String shader, VertexFormat format, VertexFormat.class_5596 mode) {
            return RenderPipeline.builder()
                .withUniform("DynamicTransforms", class_10789.field_60031)
                .withUniform("Projection", class_10789.field_60031)
                .withLocation(class_2960.method_60655("polydium", "pipeline/" + name))
                .withVertexShader("core/" + shader)
                .withFragmentShader("core/" + shader)
                .withShaderDefine(DEFINE)
                .withVertexFormat(format, mode)
                .withDepthWrite(false);
        }

        private Pipelines() {}
    }

    private SkyFarPlane() {}

    private static void preload(String className) {
        try {
            // loads the class without initializing it
            Class.forName(className, false, SkyFarPlane.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {}
    }

    /**
     * Null when nuit is absent or the lookup fails, which makes nuitBuiltInSkyboxes return false
     * and so blocks deferral.
     */
    private static final MethodHandle NUIT_ACTIVE_SKYBOXES = NUIT ? nuitActiveSkyboxes() : null;
    private static final boolean OVERFLOW = FabricLoader.getInstance().isModLoaded("overflowanimations");
    private static final String[] OVERFLOW_UNHOOKED_SKY = { "planarSkyFog", "blueVoidSky", "playerVoidBox" };
    /**
     * Static initializers run in textual order, so OVERFLOW_UNHOOKED_SKY must stay declared above
     * this line, because overflowSkyOptions reads its length.
     */
    private static final MethodHandle[] OVERFLOW_SKY_OPTIONS = OVERFLOW ? overflowSkyOptions() : null;

    private static final boolean SKY_MOD = Stream.of("optiboxes", "vitrail", "immersivevfx").anyMatch(FabricLoader.getInstance()::isModLoaded);

    /**
     * Voxy's blit shader is rewritten only when cirrus and voxy are loaded and none of the SKY_MOD
     * mods is.
     */
    private static final boolean VOXY_CLAMP = CIRRUS && !SKY_MOD && FabricLoader.getInstance().isModLoaded("voxy");
    private static final String VOXY_BLIT_SHADER = "voxy:post/blit_texture_depth_cutout.frag";
    private static final String VOXY_CLAMP_SOURCE = "CLOSER_SIGN*(2.0f/((1<<24)-1))";
    /**
     * Set by patchVoxy to whether the expected expression was present; volatile so the write is
     * visible to other threads that call canDefer.
     */
    private static volatile boolean voxyClampPatched;

    /**
     * Chains getInstance into getActiveSkyboxes, giving one no-argument handle that returns the
     * active list; any lookup failure yields null.
     */
    private static MethodHandle nuitActiveSkyboxes() {
        try {
            Class<?> manager = Class.forName("me.flashyreese.mods.nuit.SkyboxManager", false, SkyFarPlane.class.getClassLoader());
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            return MethodHandles.filterReturnValue(
                lookup.findStatic(manager, "getInstance", MethodType.methodType(manager)),
                lookup.findVirtual(manager, "getActiveSkyboxes", MethodType.methodType(List.class)));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // first handle is the mod's enabled toggle, the rest read the sky options
    private static MethodHandle[] overflowSkyOptions() {
        try {
            ClassLoader loader = SkyFarPlane.class.getClassLoader();
            Class<?> mod = Class.forName("org.melmevik.overflowanimations.OverflowAnimations", false, loader);
            Class<?> config = Class.forName("org.melmevik.overflowanimations.config.OverflowAnimationsConfig", false, loader);
            Class<?> other = Class.forName("org.melmevik.overflowanimations.config.category.OtherConfigCategory", false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle otherCategory = MethodHandles.filterReturnValue(
                lookup.findStatic(config, "instance", MethodType.methodType(config)),
                lookup.findGetter(config, "other", other));
            // Index 0 is isEnabled, and index 1+i reads option i through instance().other, so the
            // three names give an array of length 4.
            MethodHandle[] handles = new MethodHandle[1 + OVERFLOW_UNHOOKED_SKY.length];
            handles[0] = lookup.findStatic(mod, "isEnabled", MethodType.methodType(boolean.class));
            for (int i = 0; i < OVERFLOW_UNHOOKED_SKY.length; i++) {
                handles[1 + i] = MethodHandles.filterReturnValue(otherCategory,
                    lookup.findGetter(other, OVERFLOW_UNHOOKED_SKY[i], boolean.class));
            }
            return handles;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // whether overflowanimations may draw sky over terrain; an unreadable config counts as yes
    private static boolean overflowSkyOverTerrain() {
        if (!OVERFLOW) {
            return false;
        }
        // Handles could not be built, so the config counts as unreadable.
        if (OVERFLOW_SKY_OPTIONS == null) {
            return true;
        }
        try {
            // The (boolean) cast is required so invokeExact matches each handle's ()boolean type;
            // the mod being disabled means no, and otherwise any single option being on means yes.
            if (!(boolean) OVERFLOW_SKY_OPTIONS[0].invokeExact()) {
                return false;
            }
            for (int i = 1; i < OVERFLOW_SKY_OPTIONS.length; i++) {
                if ((boolean) OVERFLOW_SKY_OPTIONS[i].invokeExact()) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static boolean nuitBuiltInSkyboxes() {
        // An empty list passes, while a skybox class outside that package or a failing call makes
        // the result false.
        if (NUIT_ACTIVE_SKYBOXES == null) return false;
        try {
            // only nuit's own skybox types are accepted
            for (Object skybox : (List<?>) NUIT_ACTIVE_SKYBOXES.invoke()) {
                if (!skybox.getClass().getName().startsWith("me.flashyreese.mods.nuit.skybox.")) return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static RenderPipeline far(RenderPipeline pipeline) {
        // computeIfAbsent stores the copy, so repeated calls return the same instance, which tests
        // LEQUAL and never writes depth.
        return FAR.computeIfAbsent(pipeline, source -> copy(source, "_polydium_far", DEFINE, false));
    }

    public static RenderPipeline farKeepingDepthWrite(RenderPipeline pipeline) {
        // A source that never writes depth would gain nothing from keepDepth, so it shares the
        // plain far copy.
        if (!pipeline.isWriteDepth()) {
            return far(pipeline);
        }
        return FAR_DEPTH_WRITE.computeIfAbsent(pipeline, source -> copy(source, "_polydium_far_depth", DEFINE, true));
    }

    /**
     * Rebuilds every state of source through a Snippet, changing only the depth test and the depth
     * write, then appends suffix to the location and adds define. With keepDepth false the copy
     * tests LEQUAL and writes no depth; with keepDepth true both settings follow the source.
     */
    private static RenderPipeline copy(RenderPipeline source, String suffix, String define, boolean keepDepth) {
        return RenderPipeline.builder(new RenderPipeline.Snippet(
                Optional.of(source.getVertexShader()),
                Optional.of(source.getFragmentShader()),
                Optional.of(source.getShaderDefines()),
                Optional.of(source.getSamplers()),
                Optional.of(source.getUniforms()),
                source.getBlendFunction(),
                Optional.of(keepDepth ? source.getDepthTestFunction() : DepthTestFunction.LEQUAL_DEPTH_TEST),
                Optional.of(source.getPolygonMode()),
                Optional.of(source.isCull()),
                Optional.of(source.isWriteColor()),
                Optional.of(source.isWriteAlpha()),
                Optional.of(keepDepth && source.isWriteDepth()),
                Optional.of(source.getColorLogic()),
                Optional.of(source.getVertexFormat()),
                Optional.of(source.getVertexFormatMode())))
            .withLocation(source.getLocation().method_48331(suffix))
            .withShaderDefine(define)
            .build();
    }

    /**
     * Returns the line to insert after, or null for ids that are never patched.
     */
    private static String position(String id) {
        if (SHADERS.contains(id)
            || SKYBOXIFY_SHADER.equals(id)
            || NUIT_END_SKY_SHADER.equals(id)) {
            return POSITION;
        }
        return MOD_SHADERS.get(id);
    }

    public static boolean isPatched(String id) {
        return PATCHED.contains(id);
    }

    private static boolean allPatched() {
        // Each loaded sky mod adds its own requirements: its mixin hooks must have applied and its
        // shaders must be patched. For nuit, only its built-in skybox types are accepted.
        if (SKYBOXIFY && (!PolydiumMixinPlugin.skyboxifyFarSky() || !PATCHED.contains(SKYBOXIFY_SHADER))) {
            return false;
        }
        if (NUIT && (!PolydiumMixinPlugin.farSkyHooked(NUIT_HOOKS)
            || !modPatched("nuit:")
            || !PATCHED.contains(NUIT_END_SKY_SHADER)
            || !nuitBuiltInSkyboxes())) {
            return false;
        }
        if (CIRRUS && (!PolydiumMixinPlugin.farSkyHooked(CIRRUS_HOOKS) || !modPatched("cirrus:"))) {
            return false;
        }
        if (VOXY_CLAMP && !voxyClampPatched) {
            return false;
        }
        if (!DhLodDepth.ready()) {
            return false;
        }
        return PATCHED.containsAll(SHADERS);
    }

    public static String patchVoxy(String id, String source) {
        if (!VOXY_CLAMP || !VOXY_BLIT_SHADER.equals(id)) {
            return source;
        }
        // Recorded before the replace, so a blit source lacking the expression leaves
        // voxyClampPatched false and keeps allPatched from passing.
        voxyClampPatched = source.contains(VOXY_CLAMP_SOURCE);
        return source.replace(VOXY_CLAMP_SOURCE, "CLOSER_SIGN*4e-6");
    }

    /**
     * True when every MOD_SHADERS id under namespace is in PATCHED; a namespace with no entries
     * passes.
     */
    private static boolean modPatched(String namespace) {
        for (String id : MOD_SHADERS.keySet()) {
            if (id.startsWith(namespace) && !PATCHED.contains(id)) {
                return false;
            }
        }
        return true;
    }

    public static String patch(class_2960 location, String source) {
        String id = location.toString();
        String position = position(id);
        if (position == null) {
            return source;
        }
        // The id is dropped from PATCHED here, so a reload that changes the shader turns deferral
        // off again.
        if (!source.contains(position)) {
            PATCHED.remove(id);
            return source;
        }
        PATCHED.add(id);
        // the cirrus cloud mask sits a little closer to the far plane than the rest
        boolean mask = CIRRUS_MASK_SHADER.equals(id);
        // For w = 100 the default offset gives z = 99.9998, a depth of 0.999998 after the divide.
        // LEQUAL passes that over cleared depth but fails it wherever terrain was drawn nearer.
        return source.replace(position, position + depth(mask ? "(1.0 - 1e-6) * gl_Position.w" : "(1.0 - 2e-6) * gl_Position.w", "gl_Position.w"));
    }

    /**
     * Under DEFINE, z gets the offset value only when cirrus is loaded and exactly w otherwise.
     * Under EXACT_DEFINE it is always w, and since that block comes last it wins when both are
     * defined, as in Pipelines.SUN.
     */
    private static String depth(String far, String exact) {
        return "\n#ifdef " + DEFINE + "\n    gl_Position.z = " + (CIRRUS ? far : exact) + ";\n#endif\n"
            + "#ifdef " + EXACT_DEFINE + "\n    gl_Position.z = " + exact + ";\n#endif";
    }

    public static void blockNextDefer() {
        blockDefer = true;
    }

    public static boolean canDefer(class_12076 state, boolean improvedTransparency) {
        // The flag is cleared before any other check, so one blockNextDefer call vetoes exactly
        // one canDefer call.
        boolean blocked = blockDefer;
        blockDefer = false;
        // && short-circuits, so overflowSkyOverTerrain and allPatched run only when every earlier
        // condition holds.
        return !blocked
            && state.field_64464 == class_2874.class_12326.field_64386
            && !IrisShaders.packInUse()
            && !improvedTransparency
            && !SKY_MOD
            && !overflowSkyOverTerrain()
            && allPatched();
    }

    /**
     * Replaces any earlier pending sky instead of queueing it.
     */
    public static void defer(Runnable sky) {
        deferredSky = sky;
        DhLodDepth.skyDeferred();
    }

    public static boolean hasDeferred() {
        return deferredSky != null;
    }

    public static void drawDeferred() {
        // Call only when hasDeferred is true, because sky is run without a null check. Clearing
        // the field first means a sky that throws is not replayed.
        Runnable sky = deferredSky;
        deferredSky = null;

        DhLodDepth.fill();

        // the sky may change the shader fog, restore it afterwards
        GpuBufferSlice mainFog = RenderSystem.getShaderFog();
        drawing = true;
        try {
            sky.run();
        } finally {
            // The finally block resets both flags and the fog even if the sky throws, so later
            // frames do not keep the sun pipeline selected.
            drawing = false;
            drawingSun = false;
            RenderSystem.setShaderFog(mainFog);
        }
    }

    public static boolean isDrawing() {
        return drawing;
    }

    /**
     * Chooses what celestial returns until drawDeferred ends, which resets it to false.
     */
    public static void drawingSun(boolean sun) {
        drawingSun = sun;
    }

    /**
     * SUN differs from CELESTIAL by EXACT_DEFINE and its LEQUAL test, so the sun lands exactly on
     * the far plane even when cirrus is loaded.
     */
    public static RenderPipeline celestial() {
        return drawingSun ? Pipelines.SUN : Pipelines.CELESTIAL;
    }
}
