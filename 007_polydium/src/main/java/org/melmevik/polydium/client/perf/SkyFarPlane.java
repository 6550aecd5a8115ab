/*
 * Defers the overworld sky draw to a later host render pass and forces sky geometry to far-plane
 * depth, so it only shows where nothing nearer was drawn. patch() rewrites each known sky vertex
 * shader to override gl_Position.z under a define, and records in PATCHED the shaders whose anchor
 * line it found. canDefer() combines those records with mod detection, Nuit/Overflow options read
 * through reflection, and mixin hook checks. defer() stores the original call, and drawDeferred()
 * replays it while hostPass, drawing and drawingSun are set for other hooks to read. The required
 * call order is canDefer(), then defer(), then drawDeferred(), with far() and the Pipelines
 * constants supplying the far pipelines.
 */
package org.melmevik.polydium.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.dimension.DimensionType;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;

public final class SkyFarPlane {
    /**
     * Enables the depth override that patch() inserts; every pipeline built in this class carries
     * it.
     */
    private static final String DEFINE = "POLYDIUM_FAR_PLANE";
    /**
     * When set alongside DEFINE, as in Pipelines.SUN, this wins, because depth() emits its block
     * second.
     */
    private static final String EXACT_DEFINE = "POLYDIUM_FAR_PLANE_EXACT";
    /**
     * Matched verbatim by patch(); a shader that words this line even slightly differently is left
     * unpatched and blocks deferral.
     */
    private static final String POSITION = "gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);";
    private static final String CIRRUS_POSITION = "gl_Position = clipPosition;";
    /**
     * allPatched() requires all four of these to be in PATCHED, whatever mods are loaded.
     */
    private static final Set<String> SHADERS = Set.of(
            "minecraft:shaders/core/sky.vsh",
            "minecraft:shaders/core/stars.vsh",
            "minecraft:shaders/core/position_color.vsh",
            "minecraft:shaders/core/position_tex.vsh"
    );
    private static final String NUIT_END_SKY_SHADER = "minecraft:shaders/core/position_tex_color.vsh";
    private static final String CIRRUS_MASK_SHADER = "cirrus:shaders/core/cirrus_cloud_mask.vsh";
    // Mod sky vertex shaders, each with the position line the far-plane depth is inserted after
    private static final Map<String, String> MOD_SHADERS = Map.of(
            "nuit:shaders/core/mono_color_skybox.vsh", POSITION,
            "nuit:shaders/core/textured_skybox.vsh", POSITION,
            "nuit:shaders/core/multi_textured_skybox.vsh", POSITION,
            "cirrus:shaders/core/cirrus_aurora.vsh", CIRRUS_POSITION,
            "cirrus:shaders/core/cirrus_cloud_mask.vsh", CIRRUS_POSITION,
            "cirrus:shaders/core/cirrus_lightning_sky.vsh", CIRRUS_POSITION,
            "cirrus:shaders/core/cirrus_milky_way.vsh", CIRRUS_POSITION,
            "cirrus:shaders/core/cirrus_stars.vsh", "gl_Position = ProjMat * ModelViewMat * vec4(expandedPosition, 1.0);"
    );
    // Shaders whose position line was found and patched
    private static final Set<String> PATCHED = ConcurrentHashMap.newKeySet();
    /**
     * Mod presence is read once at class initialisation and gates both the checks in allPatched()
     * and the reflective lookups below.
     */
    private static final boolean SKYBOXIFY = FabricLoader.getInstance().isModLoaded("skyboxify");
    private static final String SKYBOXIFY_SHADER = "skyboxify:shaders/core/custom_skybox.vsh";
    private static final boolean NUIT = FabricLoader.getInstance().isModLoaded("nuit");
    private static final boolean CIRRUS = FabricLoader.getInstance().isModLoaded("cirrus");
    /**
     * Null when Nuit is absent or its SkyboxManager members can't be found; nuitBuiltInSkyboxes()
     * then returns false, which keeps deferral off.
     */
    private static final MethodHandle NUIT_ACTIVE_SKYBOXES = NUIT ? nuitActiveSkyboxes() : null;
    private static final boolean OVERFLOW = FabricLoader.getInstance().isModLoaded("overflowanimations");
    // Overflow Animations sky options that aren't hooked; any enabled one keeps the sky from being deferred
    private static final String[] OVERFLOW_UNHOOKED_SKY = {"planarSkyFog"};
    /**
     * Must stay below OVERFLOW_UNHOOKED_SKY, since static fields initialise in text order and
     * overflowSkyOptions() reads that array's length.
     */
    private static final MethodHandle[] OVERFLOW_SKY_OPTIONS = OVERFLOW ? overflowSkyOptions() : null;
    // Sky mods that take over the sky; deferral stays off while any of them is loaded
    private static final boolean SKY_MOD = Stream.of("optiboxes", "vitrail", "immersivevfx").anyMatch(FabricLoader.getInstance()::isModLoaded);
    // Voxy's blit depth offset is rewritten when it runs alongside Cirrus
    private static final boolean VOXY_CLAMP = CIRRUS && !SKY_MOD && FabricLoader.getInstance().isModLoaded("voxy");
    private static final String VOXY_BLIT_SHADER = "voxy:post/blit_texture_depth_cutout.frag";
    /**
     * Matched verbatim in Voxy's blit shader; the expression is about 1.2e-7 (2 / 16777215), and
     * patchVoxy() swaps it for 4e-6.
     */
    private static final String VOXY_CLAMP_SOURCE = "CLOSER_SIGN*(2.0f/((1<<24)-1))";
    /**
     * Stays false until Voxy's blit shader passes through patchVoxy(); volatile, so a write from
     * one thread is visible to allPatched() on another.
     */
    private static volatile boolean voxyClampPatched;
    // Mixin hooks that must all have applied before the mod's sky can be deferred
    private static final String[] NUIT_HOOKS = {"polydium$farNuitBackendPipeline", "polydium$farNuitDiscPipeline", "polydium$hostNuitPass", "polydium$keepNuitHostOpen"};
    private static final String[] CIRRUS_HOOKS = {"polydium$farCirrusPipeline", "polydium$keepCirrusDepth"};

    static {
        // Placed after the NUIT and CIRRUS fields because static initialisation runs in text
        // order; placed above them, both flags would still read false. Classes are loaded without
        // running their initialisers, and absent ones are skipped.
        if (NUIT) {
            preload("me.flashyreese.mods.nuit.render.NuitRenderBackend");
            preload("me.flashyreese.mods.nuit.SkyboxManager$1");
        }
        if (CIRRUS)
            preload("com.jvn.cirrus.client.render.CirrusVertexBuffer");
    }

    /**
     * Keyed by object identity, so distinct pipeline instances each get their own far copy; a
     * plain IdentityHashMap with no locking.
     */
    private static final Map<RenderPipeline, RenderPipeline> FAR = new IdentityHashMap<>();
    // Far variants that keep the source pipeline's own depth state
    private static final Map<RenderPipeline, RenderPipeline> FAR_DEPTH_WRITE = new IdentityHashMap<>();
    /**
     * position() anchors this shader on OVERFLOW_SKY_POSITION instead of the vanilla statement.
     */
    public static final String OVERFLOW_SKY_SHADER = "overflowanimations:shaders/core/legacy_sky.vsh";
    private static final String OVERFLOW_SKY_POSITION = "gl_Position = ProjMat * eye;";

    /**
     * Fixed pipelines for the sky, position_color, stars and position_tex shaders. Each adds
     * DEFINE and BEHIND_TERRAIN, so fragments land at the far plane and pass only where the depth
     * buffer holds nothing nearer.
     */
    public static final class Pipelines {
        // Passes only behind what is already in the depth buffer, without writing depth
        private static final DepthStencilState BEHIND_TERRAIN = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);
        /**
         * Unlike the other pipelines here, it uses the default colour target state and also binds
         * the FOG layout.
         */
        public static final RenderPipeline SKY = RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/sky_far"))
                .withVertexShader("core/sky")
                .withFragmentShader("core/sky")
                .withShaderDefine(DEFINE)
                .withVertexBinding(0, DefaultVertexFormat.POSITION)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLE_FAN)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withDepthStencilState(BEHIND_TERRAIN)
                .build();
        public static final RenderPipeline SUNRISE_SUNSET = RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/sunrise_sunset_far"))
                .withVertexShader("core/position_color")
                .withFragmentShader("core/position_color")
                .withShaderDefine(DEFINE)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLE_FAN)
                .withDepthStencilState(BEHIND_TERRAIN)
                .build();
        public static final RenderPipeline STARS = RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/stars_far"))
                .withVertexShader("core/stars")
                .withFragmentShader("core/stars")
                .withShaderDefine(DEFINE)
                .withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
                .withVertexBinding(0, DefaultVertexFormat.POSITION)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(BEHIND_TERRAIN)
                .build();
        public static final RenderPipeline CELESTIAL = RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withLocation(Identifier.fromNamespaceAndPath("polydium", "pipeline/celestial_far"))
                .withVertexShader("core/position_tex")
                .withFragmentShader("core/position_tex")
                .withShaderDefine(DEFINE)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(BEHIND_TERRAIN)
                .build();
        /**
         * copy() adds EXACT_DEFINE and then copies CELESTIAL's flags, including DEFINE, so the sun
         * lands at exactly 0 (or -w) rather than at the Cirrus offset. It must be declared after
         * CELESTIAL and BEHIND_TERRAIN, which copy() reads.
         */
        public static final RenderPipeline SUN = copy(CELESTIAL, "_sun", EXACT_DEFINE, false);

        private Pipelines() {
        }
    }

    private SkyFarPlane() {
    }

    private static void preload(String name) {
        try {
            Class.forName(name, false, SkyFarPlane.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
        }
    }

    /**
     * Composes the static getInstance() with getActiveSkyboxes() into one handle that returns the
     * active list. publicLookup means both must be public, and any missing class or member yields
     * null.
     */
    private static MethodHandle nuitActiveSkyboxes() {
        try {
            var manager = Class.forName("me.flashyreese.mods.nuit.SkyboxManager", false, SkyFarPlane.class.getClassLoader());
            var lookup = MethodHandles.publicLookup();
            return MethodHandles.filterReturnValue(
                    lookup.findStatic(manager, "getInstance", MethodType.methodType(manager)),
                    lookup.findVirtual(manager, "getActiveSkyboxes", MethodType.methodType(List.class)));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Slot 0 calls OverflowAnimations.isEnabled(); slots 1..n read each OVERFLOW_UNHOOKED_SKY
     * boolean from instance().other. With one option name the array has two handles, and any
     * missing member returns null instead.
     */
    private static MethodHandle[] overflowSkyOptions() {
        try {
            var loader = SkyFarPlane.class.getClassLoader();
            var mod = Class.forName("org.melmevik.overflowanimations.OverflowAnimations", false, loader);
            var config = Class.forName("org.melmevik.overflowanimations.config.OverflowAnimationsConfig", false, loader);
            var other = Class.forName("org.melmevik.overflowanimations.config.category.OtherConfigCategory", false, loader);
            var lookup = MethodHandles.publicLookup();
            var otherCategory = MethodHandles.filterReturnValue(
                    lookup.findStatic(config, "instance", MethodType.methodType(config)),
                    lookup.findGetter(config, "other", other));
            var handles = new MethodHandle[OVERFLOW_UNHOOKED_SKY.length + 1];
            handles[0] = lookup.findStatic(mod, "isEnabled", MethodType.methodType(boolean.class));
            for (int i = 0; i < OVERFLOW_UNHOOKED_SKY.length; i++)
                handles[i + 1] = MethodHandles.filterReturnValue(otherCategory, lookup.findGetter(other, OVERFLOW_UNHOOKED_SKY[i], boolean.class));
            return handles;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // Whether Overflow Animations may draw the sky over terrain; assumed so when its options can't be read
    private static boolean overflowSkyOverTerrain() {
        // Not loaded gives false, unreadable options give true, and mod disabled gives false.
        // Enabled with any listed option on gives true, and any throw also gives true. The
        // (boolean) casts give invokeExact the ()boolean call type the handles have.
        if (!OVERFLOW)
            return false;
        if (OVERFLOW_SKY_OPTIONS == null)
            return true;
        try {
            if (!(boolean) OVERFLOW_SKY_OPTIONS[0].invokeExact())
                return false;
            for (int i = 1; i < OVERFLOW_SKY_OPTIONS.length; i++)
                if ((boolean) OVERFLOW_SKY_OPTIONS[i].invokeExact())
                    return true;
            return false;
        } catch (Throwable e) {
            return true;
        }
    }

    // True only when every active Nuit skybox is one of Nuit's own skybox types
    private static boolean nuitBuiltInSkyboxes() {
        // An empty active list returns true; a null handle or any exception returns false. The
        // list is read live on every call.
        if (NUIT_ACTIVE_SKYBOXES == null)
            return false;
        try {
            for (var skybox : (List<?>) NUIT_ACTIVE_SKYBOXES.invoke())
                if (!skybox.getClass().getName().startsWith("me.flashyreese.mods.nuit.skybox."))
                    return false;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Cached per source pipeline
    public static RenderPipeline far(RenderPipeline pipeline) {
        // The copy always uses BEHIND_TERRAIN, whatever the source depth state, so the result
        // never writes depth.
        return FAR.computeIfAbsent(pipeline, p -> copy(p, "_polydium_far", DEFINE, false));
    }

    /**
     * Only sources whose depth state writes depth get a copy that keeps that state; a null or
     * non-writing state falls back to far().
     */
    public static RenderPipeline farKeepingDepthWrite(RenderPipeline pipeline) {
        boolean writesDepth = pipeline.getDepthStencilState() != null && pipeline.getDepthStencilState().writeDepth();
        return writesDepth
                ? FAR_DEPTH_WRITE.computeIfAbsent(pipeline, p -> copy(p, "_polydium_far_depth", DEFINE, true))
                : far(pipeline);
    }

    /**
     * Carries over only colour target 0 and vertex binding 0; keepDepth picks between the source's
     * depth state and BEHIND_TERRAIN.
     */
    private static RenderPipeline copy(RenderPipeline source, String suffix, String define, boolean keepDepth) {
        var builder = RenderPipeline.builder()
                .withLocation(source.getLocation().withSuffix(suffix))
                .withVertexShader(source.getShaders().get(ShaderType.VERTEX))
                .withFragmentShader(source.getShaders().get(ShaderType.FRAGMENT))
                // The first color target's own state
                .withColorTargetState(source.getColorTargetStates().getFirst())
                .withShaderDefine(define)
                .withVertexBinding(0, source.getVertexFormatBinding(0))
                .withPrimitiveTopology(source.getPrimitiveTopology())
                .withPolygonMode(source.getPolygonMode())
                .withCull(source.isCull())
                .withDepthStencilState(keepDepth ? source.getDepthStencilState() : Pipelines.BEHIND_TERRAIN);
        // Every source bind group layout and define flag is copied after the new define, so the
        // copy has the source's flags plus the extra one.
        source.getBindGroupLayouts().forEach(builder::withBindGroupLayout);
        source.getShaderDefines().flags().forEach(builder::withShaderDefine);
        return builder.build();
    }

    /**
     * Returns the statement to insert after, or null for shaders not handled here, which patch()
     * returns unchanged.
     */
    private static String position(String shader) {
        if (SHADERS.contains(shader) || SKYBOXIFY_SHADER.equals(shader) || NUIT_END_SKY_SHADER.equals(shader))
            return POSITION;
        if (OVERFLOW_SKY_SHADER.equals(shader))
            return OVERFLOW_SKY_POSITION;
        return MOD_SHADERS.get(shader);
    }

    public static boolean isPatched(String location) {
        return PATCHED.contains(location);
    }

    // Deferral needs every relevant shader patched and every hook applied
    private static boolean allPatched() {
        // Each loaded sky mod adds its own conditions. Nuit also needs every nuit: shader, its
        // end-sky shader and only built-in skyboxes, checked live on each call. Cirrus needs its
        // hooks and all five cirrus: shaders.
        if (SKYBOXIFY && (!PolydiumMixinPlugin.skyboxifyFarSky() || !PATCHED.contains(SKYBOXIFY_SHADER)))
            return false;
        if (NUIT && (!PolydiumMixinPlugin.farSkyHooked(NUIT_HOOKS) || !modPatched("nuit:") || !PATCHED.contains(NUIT_END_SKY_SHADER) || !nuitBuiltInSkyboxes()))
            return false;
        if (CIRRUS && (!PolydiumMixinPlugin.farSkyHooked(CIRRUS_HOOKS) || !modPatched("cirrus:")))
            return false;
        if (VOXY_CLAMP && !voxyClampPatched)
            return false;
        // DhLodDepth must report ready whatever mods are loaded.
        if (!DhLodDepth.ready())
            return false;
        return PATCHED.containsAll(SHADERS);
    }

    // Replaces Voxy's blit depth offset with a fixed one, recording whether the original was found
    public static String patchVoxy(String id, String source) {
        // The flag is rewritten on each pass, so a reload whose source lacks the expression
        // switches deferral off again.
        if (VOXY_CLAMP && VOXY_BLIT_SHADER.equals(id)) {
            voxyClampPatched = source.contains(VOXY_CLAMP_SOURCE);
            return source.replace(VOXY_CLAMP_SOURCE, "CLOSER_SIGN*4e-6");
        }
        return source;
    }

    /**
     * True when every MOD_SHADERS key with this prefix is in PATCHED. For example, "cirrus:"
     * requires all five cirrus shaders, and a prefix with no entries returns true.
     */
    private static boolean modPatched(String prefix) {
        for (String shader : MOD_SHADERS.keySet())
            if (shader.startsWith(prefix) && !PATCHED.contains(shader))
                return false;
        return true;
    }

    /**
     * The location string selects the anchor, and whether the anchor occurs decides both the
     * PATCHED record and the rewrite. String.replace inserts after every occurrence.
     */
    public static String patch(Identifier location, String source) {
        String shader = location.toString();
        String position = position(shader);
        if (position == null)
            return source;
        if (!source.contains(position)) {
            // The position line is gone, so the shader no longer counts as patched
            PATCHED.remove(shader);
            return source;
        }
        // In the -1..1 branch, (2e-6 - 1)·w divided by w gives NDC z of 2e-6 - 1. That maps to
        // window depth (z + 1) / 2 = 1e-6, matching the zero-to-one branch.
        PATCHED.add(shader);
        // The Cirrus cloud mask gets half the offset: window depth 5e-7 instead of 1e-6.
        boolean cirrusMask = CIRRUS_MASK_SHADER.equals(shader);
        // Append the far-plane depth after the position line, for both depth range conventions
        return source.replace(position, position
                + "\n#ifdef RENDERPEARL_DEPTH_IS_ZERO_TO_ONE" + depth(cirrusMask ? "5e-7 * gl_Position.w" : "1e-6 * gl_Position.w", "0.0")
                + "\n#else" + depth(cirrusMask ? "(1e-6 - 1.0) * gl_Position.w" : "(2e-6 - 1.0) * gl_Position.w", "-gl_Position.w")
                + "\n#endif");
    }

    /**
     * Under DEFINE it writes the offset value only when Cirrus is loaded, and the exact value
     * otherwise. Under EXACT_DEFINE it always writes the exact value. With GREATER_THAN_OR_EQUAL,
     * a fragment at 1e-6 passes only where stored depth is at most 1e-6.
     */
    private static String depth(String far, String exact) {
        return "\n#ifdef " + DEFINE + "\n    gl_Position.z = " + (CIRRUS ? far : exact) + ";\n#endif"
                + "\n#ifdef " + EXACT_DEFINE + "\n    gl_Position.z = " + exact + ";\n#endif";
    }

    /**
     * One pending sky call, filled by defer() and cleared by drawDeferred(); deferredState doubles
     * as the pending marker read by hasDeferred().
     */
    private static Operation<Void> deferredSky;
    private static SkyRenderer deferredRenderer;
    private static GpuBufferSlice deferredFog;
    private static SkyRenderState deferredState;
    /**
     * Non-null only while drawDeferred() replays the sky.
     */
    private static RenderPass hostPass;
    private static boolean drawing;
    private static boolean drawingSun;
    /**
     * Set by blockNextDefer() and cleared by the next canDefer() call.
     */
    private static boolean blockDefer;

    public static void blockNextDefer() {
        blockDefer = true;
    }

    /**
     * Any skybox type other than OVERWORLD returns false. Because && short-circuits, the
     * reflective and per-shader checks in allPatched() run only when every cheaper condition has
     * passed.
     */
    public static boolean canDefer(SkyRenderState state, boolean improvedTransparency) {
        // The flag is consumed on every call, deferred or not
        boolean blocked = blockDefer;
        blockDefer = false;
        return !blocked && state.skybox == DimensionType.Skybox.OVERWORLD
                && !IrisShaders.packInUse() && !improvedTransparency
                && !SKY_MOD
                && !overflowSkyOverTerrain()
                && allPatched();
    }

    /**
     * Only stores the call and draws nothing; a second defer() before drawDeferred() overwrites
     * the first.
     */
    public static void defer(SkyRenderer renderer, GpuBufferSlice fog, SkyRenderState state, Operation<Void> original) {
        deferredSky = original;
        deferredRenderer = renderer;
        deferredFog = fog;
        deferredState = state;
        DhLodDepth.skyDeferred();
    }

    public static boolean hasDeferred() {
        return deferredState != null;
    }

    /**
     * Requires a prior defer(), which hasDeferred() reports; with nothing stored, original is null
     * and the call throws. The fields are cleared before the replay, so a stored sky is never
     * replayed twice, even if the replay throws.
     */
    public static void drawDeferred(RenderPass host) {
        var original = deferredSky;
        var renderer = deferredRenderer;
        var fog = deferredFog;
        var state = deferredState;
        deferredSky = null;
        deferredRenderer = null;
        deferredFog = null;
        deferredState = null;
        // DhLodDepth.fill runs on the host pass before the sky replay draws into it.
        DhLodDepth.fill(host);
        // Restored once the sky is drawn
        var mainFog = RenderSystem.getShaderFog();
        drawing = true;
        hostPass = host;
        // The finally block resets the flags and fog even when the original call throws, so later
        // passes are not treated as hosting.
        try {
            original.call(renderer, fog, state);
        } finally {
            drawing = false;
            drawingSun = false;
            hostPass = null;
            RenderSystem.setShaderFog(mainFog);
        }
    }

    // The host pass while a deferred sky draws, which may only target the main render target
    public static RenderPass hostPass(GpuTextureView color, GpuTextureView depth) {
        // Returns null outside a deferred draw. While hosting, both views must be the main
        // target's views by identity, otherwise it throws.
        var host = hostPass;
        if (host == null)
            return null;
        var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (color != main.getColorTextureView() || depth != main.getDepthTextureView())
            throw new IllegalStateException("The deferred sky draws into another target than the main pass");
        return host;
    }

    public static boolean isHosting() {
        return hostPass != null;
    }

    public static boolean isDrawing() {
        return drawing;
    }

    /**
     * Selects which pipeline celestial() returns; drawDeferred() resets it to false when the
     * replay ends.
     */
    public static void drawingSun(boolean sun) {
        drawingSun = sun;
    }

    public static RenderPipeline celestial() {
        return drawingSun ? Pipelines.SUN : Pipelines.CELESTIAL;
    }
}
