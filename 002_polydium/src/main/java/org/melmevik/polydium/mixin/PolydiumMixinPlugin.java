/*
 * Decides, mixin by mixin, whether Polydium's mixins apply, then rewrites some target classes with
 * ASM after their mixins are merged. shouldApplyMixin runs a fixed chain of checks in which the
 * first rejection wins: the GPU profiler switch, then the polydium.disable list as widened by
 * isDisabled, then standsDown, then gates on mod presence and version, then the legacy line's
 * settings (legacyGate), and last the version filters held in SODIUM_PERF and SODIUM_V08, which
 * are computed once at class load. postApply
 * first renames vertex writer calls when SODIUM_PREFIXED_WRITER holds, then dispatches on the
 * mixin name's suffix to one rewrite helper and returns. Most Vulkan rewrites prepend a guard that
 * reads VulkanActive.active: they run a replacement body only while it is true and otherwise fall
 * through to the original code. The sky-related targets are only recorded by postApply, into
 * skyboxifyRenderer and FAR_SKY_TARGETS, and are scanned later on demand by skyboxifyFarSky and
 * farSkyHooked.
 */
package org.melmevik.polydium.mixin;

import com.llamalad7.mixinextras.utils.MixinInternals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.melmevik.polydium.PolydiumConfig;
import org.melmevik.polydium.compat.Mods;
import org.melmevik.polydium.early.EarlyVulkan;
import org.melmevik.polydium.early.LocalRefHoister;
import org.melmevik.polydium.early.OperationInliner;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Gates Polydium's mixins on installed mods, versions and system properties, and patches targets after application. */
public class PolydiumMixinPlugin implements IMixinConfigPlugin {

    /**
     * Matched as they stand against call owners and names in the Vulkan rewrites. A CHECKCAST to
     * GL_TEXTURE is dropped, and a GL_ID call on it becomes a static textureId(Object) call, so
     * the value no longer has to be of that class when the call runs.
     */
    private static final String GL_TEXTURE = "net/minecraft/class_10868";
    private static final String GL_ID = "method_68427";
    /**
     * Field descriptor spliced into exact method descriptors in postApply. bindDepth must read "("
     * + RENDER_TARGET + ")V" and readDepth must take this type followed by four ints; any other
     * parameter list leaves the method untouched.
     */
    private static final String RENDER_TARGET = "Lnet/minecraft/class_276;";

    private static final String SODIUM_PERF_PACKAGE = "org.melmevik.polydium.mixin.client.perf.sodium.";

    /** Sodium versions, matched by prefix, that the Sodium perf mixins apply to. */
    private static final String[] SODIUM_PERF_VERSIONS = {
            "0.7.3"
    };

    /**
     * Read once at class initialisation from the Fabric loader. When the mod is absent there is no
     * version text, so no prefix matches and both SODIUM_PERF and SODIUM_V08 come out false. A
     * friendly version such as 0.7.3+build matches the 0.7.3 prefix.
     */
    private static final String SODIUM_VERSION = FabricLoader.getInstance().getModContainer("sodium")
            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");

    /** True when the installed Sodium is one the perf mixins apply to. */
    public static final boolean SODIUM_PERF = Arrays.stream(SODIUM_PERF_VERSIONS)
            .anyMatch(SODIUM_VERSION::startsWith);

    /** Target of Skyboxify's sky renderer mixin, inspected lazily by {@link #skyboxifyFarSky()}. */
    private static volatile ClassNode skyboxifyRenderer;
    /**
     * Last result of skyboxifyFarSky. It stays false until postApply has recorded a renderer
     * target and that target has been scanned once, then keeps the scan's answer until another
     * target is recorded and scanned.
     */
    private static boolean skyboxifyFarSky;

    /** Provider mixin classes whose targets are checked for far-sky handlers. */
    private static final String[] FAR_SKY_MIXINS = {
            ".cirrus.MixinCirrusVertexBuffer",
            ".cirrus.MixinCirrusSkyRenderer",
            ".nuit.MixinNuitRenderBackend",
            ".nuit.MixinNuitSkyDisc",
            ".dh.MixinDhBlazeMetaRenderer",
            ".dh.MixinDhGlMetaRenderer",
            ".dh.MixinDhGlShader"
    };
    /**
     * Filled by postApply in application order with each target of a FAR_SKY_MIXINS mixin.
     * farSkyHandlerCalled walks it front to back, so the earliest recorded target that declares a
     * handler decides. As a copy-on-write list, a scan iterates over a snapshot and does not fail
     * on a concurrent append.
     */
    private static final List<ClassNode> FAR_SKY_TARGETS = new CopyOnWriteArrayList<>();

    /** Cached result of {@link #farSkyHandlerCalled(String)}, keyed by handler name. */
    private static final Map<String, Boolean> FAR_SKY_HOOKED = new ConcurrentHashMap<>();

    /**
     * Mixins under this package never apply: the last check of shouldApplyMixin rejects them even
     * when SODIUM_PERF is true.
     */
    private static final String SODIUM_08_PACKAGE = "org.melmevik.polydium.mixin.client.perf.sodium.v08.";
    private static final Set<String> SODIUM_09_ONLY = Set.of(
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinAnimatedSpriteMarksRegion",
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinSpriteSetRegion",
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinSodiumBoxPredicate",
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinCullTaskTreePool",
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinCullTreeArray",
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinCullTreeRelease",
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinVisGraphScratch",
            "org.melmevik.polydium.mixin.client.perf.sodium.MixinFluidDefaultDirect");
    private static final boolean SODIUM_08 = false;
    /**
     * Selects which filter shouldApplyMixin uses for the Vulkan package. It is true for any
     * version text beginning with 0.8., such as 0.8.1.
     */
    public static final boolean SODIUM_V08 = SODIUM_VERSION.startsWith("0.8.");
    /**
     * Negation of Mods.loadedBefore for that mod id and version. When it holds, postApply passes
     * the target of every perf.sodium mixin through prefixSodiumWriterCalls before any other
     * rewrite.
     */
    private static final boolean SODIUM_PREFIXED_WRITER = !Mods.loadedBefore("sodium", "0.9.3-beta.2");
    /**
     * Internal name compared exactly with call owners. Calls whose owner is any other class,
     * including a subtype, keep their names.
     */
    private static final String SODIUM_WRITER = "net/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter";
    /**
     * Prefix cut from the mixin name before the lookup in SODIUM_VULKAN_09_ONLY, which is why that
     * list holds simple class names.
     */
    private static final String SODIUM_VULKAN_PACKAGE = "org.melmevik.polydium.mixin.client.perf.sodium.vulkan.";
    /**
     * Example: a mixin named with SODIUM_VULKAN_PACKAGE followed by MixinVulkanChunkRenderer
     * leaves MixinVulkanChunkRenderer once the prefix is cut. That name is listed here, so the
     * mixin is rejected when SODIUM_V08 is true.
     */
    private static final String[] SODIUM_VULKAN_09_ONLY = {
            "MixinVulkanGlTexelBuffer", "MixinVulkanGpuBufferHandle", "MixinVulkanChunkRenderer"
    };

    /**
     * Comma-separated fragments, read once at class load. contains() matches them as substrings in
     * either direction, so a single fragment such as Occlusion disables every mixin whose name
     * contains it. An unset property leaves only an empty fragment, which contains() skips.
     */
    private static final String[] DISABLED = System.getProperty("polydium.disable", "").split(",");
    /**
     * Fragments that opt in to OPT_IN entries and force the Vulkan backend list on. They never
     * override a matching polydium.disable fragment, because isDisabled is checked first in both
     * places.
     */
    private static final String[] ENABLED = System.getProperty("polydium.enable", "").split(",");

    /** Patch entry (substring) -> mods whose presence makes it stand down. */
    private static final Map<String, String[]> STAND_DOWN = Map.ofEntries(
            Map.entry("TextWidthCache", new String[]{"modernui"}),
            Map.entry("LtrTextFastPath", new String[]{"modernui"}),
            Map.entry("PreparedText", new String[]{"caxton"}),
            Map.entry("PreparedLanguage", new String[]{"languagereload"}),
            Map.entry("ParticleRotationReuse", new String[]{"vulkanmod"}),
            Map.entry("FenceBatch", new String[]{"vulkanmod"}),
            Map.entry("ImmediateDrawRing", new String[]{"vulkanmod"}),
            Map.entry("OutlineScissor", new String[]{"vulkanmod"}),
            Map.entry("SinglePassTextShadow", new String[]{"caxton"}),
            Map.entry("VulkanBackendList", new String[]{"vulkanmod", "modernui", "longview", "photonics", "physicsmod"}),
            Map.entry("GraphicsApiOption", new String[]{"vulkanmod", "modernui", "longview", "photonics", "physicsmod"}),
            Map.entry("HideReloadOverlay", new String[]{"forcecloseworldloadingscreen", "rrls"}),
            Map.entry("FpsLimit", new String[]{"sodiumfpscapfix", "not-enough-fps"}),
            Map.entry("WaitMeter", new String[]{"vulkanmod"}),
            Map.entry("VulkanDescriptorWrite", new String[]{"vitrail"}));

    /**
     * Boolean.getBoolean is true only when the polydium.gpuProfiler property holds the text true,
     * ignoring case. Otherwise every gpuprofile mixin is rejected before any other check runs.
     */
    private static final boolean GPU_PROFILER = Boolean.getBoolean("polydium.gpuProfiler");
    /** Patch entries that only apply when listed in polydium.enable. */
    private static final String[] OPT_IN = {"UnfocusedFullscreenThrottle"};
    private static boolean sodiumVulkanWarned;

    /**
     * Whether the Vulkan backend list counts as in use. An explicit disable wins, then an enable
     * fragment, then what EarlyVulkan saw at startup. Because contains() works on substrings, an
     * enable fragment of just Vulkan also turns this on.
     */
    private static boolean vulkanBackend() {
        if (isDisabled("VulkanBackendList")) {
            return false;
        }
        return contains(ENABLED, "VulkanBackendList") || EarlyVulkan.vulkanAtStartup();
    }

    /**
     * Scans the recorded renderer at most once per recording. The node is taken and the field
     * cleared, the handler set and the self-called name set are built, and the answer is cached in
     * skyboxifyFarSky for every later call.
     */
    public static boolean skyboxifyFarSky() {
        // Reads the volatile field once, so the null test and the scan both see the same node.
        var fresh = skyboxifyRenderer;
        if (fresh != null) {
            // Clearing the field releases the node and makes later calls return the cached answer
            // instead of rescanning.
            skyboxifyRenderer = null;
            // Far sky counts as hooked only if every polydium$ handler in the
            // renderer is actually called from within the same class.
            var handlers = new HashSet<String>();
            var called = new HashSet<String>();
            for (var method : fresh.methods) {
                // Any method whose name contains polydium$ counts as a handler, including merged
                // names that carry extra text around it.
                if (method.name.contains("polydium$")) {
                    handlers.add(method.name);
                }
                for (var insn : method.instructions) {
                    // Only calls whose owner is the scanned class itself count, so a handler
                    // reached only from another class leaves the result false.
                    if (insn instanceof MethodInsnNode call && call.owner.equals(fresh.name)) {
                        called.add(call.name);
                    }
                }
            }
            // Example: handlers {polydium$a, polydium$b} with only polydium$a called give false. A
            // class with no handlers at all also gives false.
            skyboxifyFarSky = !handlers.isEmpty() && called.containsAll(handlers);
        }
        return skyboxifyFarSky;
    }

    /**
     * True when every named handler is called in the far-sky provider target
     * that declares it. A handler no target declares yet yields false and is
     * not cached.
     */
    public static boolean farSkyHooked(String... handlers) {
        // Each handler is looked up in FAR_SKY_HOOKED first; only names not yet cached trigger a
        // scan of the recorded targets.
        for (String handler : handlers) {
            var hooked = FAR_SKY_HOOKED.get(handler);
            if (hooked == null) {
                hooked = farSkyHandlerCalled(handler);
                // An undecided handler returns false without being cached, so a later call made
                // after more targets are recorded can still find it.
                if (hooked == null) {
                    return false;
                }
                // Both true and false are cached once decided, so a target recorded later never
                // changes that handler's answer.
                FAR_SKY_HOOKED.put(handler, hooked);
            }
            // The first handler that is not hooked ends the loop; the handlers after it are
            // neither scanned nor cached on this call.
            if (!hooked) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each recorded target in order, builds the set of methods whose names contain the handler
     * and the set of names the target calls on itself.
     */
    private static Boolean farSkyHandlerCalled(String handler) {
        // The first target declaring the handler decides; null when none does.
        for (ClassNode provider : FAR_SKY_TARGETS) {
            var handlers = new HashSet<String>();
            var called = new HashSet<String>();
            for (var method : provider.methods) {
                // Matching is by substring, so the handler also matches longer merged names that
                // contain it, and every such method must be called.
                if (method.name.contains(handler)) {
                    handlers.add(method.name);
                }
                for (var insn : method.instructions) {
                    // Only self-calls are counted; calls from other classes into the provider do
                    // not count.
                    if (insn instanceof MethodInsnNode call && call.owner.equals(provider.name)) {
                        called.add(call.name);
                    }
                }
            }
            // A target with no matching method is passed over rather than answering false.
            if (!handlers.isEmpty()) {
                return called.containsAll(handlers);
            }
        }
        return null;
    }

    /**
     * Two-way substring test: a fragment inside the name matches, and so does a name inside a
     * fragment. Example: fragment FenceBatch matches a mixin named ...MixinFenceBatch, and a
     * fragment holding a full qualified class name matches the short name it contains. Empty
     * fragments are skipped because they would match every name.
     */
    private static boolean contains(String[] fragments, String name) {
        for (var fragment : fragments) {
            if (!fragment.isEmpty() && (name.contains(fragment) || fragment.contains(name))) {
                return true;
            }
        }
        return false;
    }

    /** Sodium handlers that are skipped while the Vulkan backend is active. */
    private static final String[] SODIUM_GL_HANDLERS = {
            "sodium$preRender", "sodium$postRender", "sodium$preSwapBuffers", "sodium$postContextReady"
    };

    /** Whether the mixin stands down because of an installed mod or the platform. */
    private static boolean standsDown(String cls) {
        // Distant Horizons 2.x keeps the Vulkan backend options out
        if (cls.contains("VulkanBackendList") || cls.contains("GraphicsApiOption")) {
            // The mod's friendly version text must begin with 2.; an absent mod maps to false and
            // does not cause a stand-down.
            if (FabricLoader.getInstance().getModContainer("distanthorizons")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString().startsWith("2."))
                    .orElse(false)) {
                return true;
            }
        }
        // A missing os.name property counts as not Mac, so this branch fires only when the mod is
        // loaded and the OS name starts with Mac.
        if (cls.contains("PresentThread") && Mods.loaded("slipstream")
                && System.getProperty("os.name", "").startsWith("Mac")) {
            return true;
        }
        // the wait meter only applies under Slipstream on macOS
        if (cls.contains("RenderAheadWaitMeter")
                && !(Mods.loaded("slipstream") && System.getProperty("os.name", "").startsWith("Mac"))) {
            return true;
        }
        // Keys are matched as substrings of the mixin name, and any listed mod that is loaded
        // makes the mixin stand down. Map.ofEntries gives no iteration order, but any hit returns
        // true, so the order only changes which mod the debug line names.
        for (var entry : STAND_DOWN.entrySet()) {
            if (!cls.contains(entry.getKey())) continue;
            for (var mod : entry.getValue()) {
                if (Mods.loaded(mod)) {
                    LoggerFactory.getLogger("polydium/perf")
                            .debug("{} stands down: {} is loaded", cls, mod);
                    return true;
                }
            }
        }
        return false;
    }

    // These mixins are disabled together: disabling any one disables all of them.
    private static final String[] GL_BUFFER_UNIT = {
            "org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferMapFlags",
            "org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferNoUnmapFlush",
            "org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferStorageCoherent",
    };

    /** Dependent patch entry -> prerequisite entries (substrings); lapses with them. */
    private static final Map<String, String[]> REQUIRES = Map.ofEntries(
            Map.entry("OcclusionBoundsBuffers", new String[]{"OcclusionBoundsVertex"}),
            Map.entry("OcclusionBoundsSection", new String[]{"OcclusionRegion", "OcclusionBoundsInfo",
                    "OcclusionBoundsBuffers", "OcclusionBoundsVertex"}),
            Map.entry("OcclusionBoundsSprite", new String[]{"OcclusionBoundsVertex", "OcclusionBoundsBuffers"}),
            Map.entry("OcclusionBoundsConsumer", new String[]{"OcclusionBoundsVertex", "OcclusionBoundsBuffers"}),
            Map.entry("OcclusionCull", new String[]{"OcclusionRegion", "OcclusionListAccessor"}),
            Map.entry("ImmediateDrawRing", new String[]{"ImmediateDrawRingSeparate", "ImmediateDrawRingEmulated",
                    "ImmediateDrawRingFrame", "ImmediateDrawRingClose"}),
            Map.entry("EntityCullingBlockEntityBox", new String[]{"MixinBlockEntityCullBox"}),
            Map.entry("EntityCullingPrefetch", new String[]{"EntityCullingBlockEntityBox",
                    "MixinBlockEntityCullBox", "EntityCullingPrefetchChunk"}),
            Map.entry("ParticleLightBatch", new String[]{"ParticleLightDrain",
                    "ParticleLightSourceInvoker", "ParticleLevelAccessor"}),
            Map.entry("ParticleCoreAsyncThreshold", new String[]{"ParticleSoundClientThread"}),
            Map.entry("PreparedFrameRecover", new String[]{"PreparedFrameAccessor", "StagedVertexBufferAccessor"}),
            Map.entry("IrisShadowOutlineDrop", new String[]{"BufferSourceAccessor", "OutlineBufferSourceAccessor"}),
            Map.entry("SpriteMipUpscale", new String[]{"SpriteContentsAccessor", "SpriteContentsUpscale"}),
            Map.entry("ItemModelUpscale", new String[]{"SpriteContentsUpscale"}),
            Map.entry("BobbySkyFog", new String[]{"BobbySkyFogUpdate"}),
            Map.entry("OpaqueSpriteParticle", new String[]{"SpriteContentsTransparency", "OpaqueParticleRenderOrder"}),
            Map.entry("OpaqueItemCutout", new String[]{"SpriteContentsTransparency", "ItemTintLayerAccessor"}),
            Map.entry("GlIndirectTerrainBatch", new String[]{"GlRenderPassIrisTessellation"}),
            Map.entry("GlIndirectTerrainPrepare", new String[]{"GlIndirectTerrainBatch"}),
            Map.entry("GlIndirectTerrainQueue", new String[]{"GlIndirectTerrainPrepare", "GlIndirectTerrainBatch",
                    "GlRenderPassIrisTessellation"}),
            Map.entry("CullTreeRelease", new String[]{"CullTaskTreePool"}),
            Map.entry("OitlessRenderTypeFallback", new String[]{"RenderTypeSetupAccessor", "RenderSetupOitAccessor"}),
            Map.entry("VulkanDeferral", new String[]{"VulkanSampledAttachment", "VulkanBlitLayout",
                    "VulkanTextureViewsAccessor"}),
            Map.entry("VulkanInitCommandBuffer", new String[]{"VulkanInitCommandBufferSubmission",
                    "VulkanLazyTransientStageAccessor"}),
            Map.entry("GuiItemBake", new String[]{"GuiItemBakeState", "GuiItemBakeTick",
                    "GuiItemBakeSlot", "GuiItemBakeAtlas", "GuiItemAtlasReuse"}),
            Map.entry("ParticleAirCollision", new String[]{"ParticleCollisionReach",
                    "ParticleCollisionReachSection", "ParticleCollisionReachChunk",
                    "ParticleCollisionReachViewRadius"}),
            Map.entry("SkinTextureNoPackProbe", new String[]{"TextureManagerAccessor"}));

    /**
     * Checks, in order, a direct fragment match, the vanilla twin of a backport, the GL buffer
     * unit and the REQUIRES prerequisites. Prerequisites are tested only against the disable
     * fragments, not through further REQUIRES entries. Transitive needs are therefore spelled out
     * by hand, as when GlIndirectTerrainQueue lists both GlIndirectTerrainPrepare and
     * GlIndirectTerrainBatch.
     */
    public static boolean isDisabled(String cls) {
        if (contains(DISABLED, cls)) return true;
        // a backport is disabled together with the vanilla-package mixin it mirrors
        if (cls.contains(".backport.") && cls.endsWith("Backport")) {
            // Example: a.backport.MixinFooBackport becomes a.MixinFooBackport, and cutting the
            // trailing Backport gives a.MixinFoo, which is then tested against the disable
            // fragments.
            var vanilla = cls.replace(".backport.", ".");
            if (contains(DISABLED, vanilla.substring(0, vanilla.length() - "Backport".length()))) return true;
        }
        for (var member : GL_BUFFER_UNIT) {
            // A unit member is matched by exact name. Once it matches, a disable fragment matching
            // any member, even only by substring, disables this member too.
            if (member.equals(cls)) for (var m : GL_BUFFER_UNIT) if (contains(DISABLED, m)) return true;
        }
        for (var dependent : REQUIRES.entrySet()) {
            // Keys are substrings, so one key can cover several mixins. ImmediateDrawRing is
            // contained in MixinImmediateDrawRingFrame, so disabling ImmediateDrawRingSeparate
            // also disables that frame mixin.
            if (!cls.contains(dependent.getKey())) continue;
            for (var prereq : dependent.getValue()) {
                if (contains(DISABLED, prereq)) return true;
            }
        }
        return false;
    }

    // Xaero's mixins depend on the installed Xaero's class shapes; skip them
    // when the mod is missing or its classes don't match.
    private static boolean xaeroCompatible(String target, String cls) {
        // The world map mixin needs its own mod id. Every other mixin in this group needs either
        // of the two minimap ids, and a missing mod rejects the mixin without any warning.
        var isWorldMap = cls.endsWith(".MixinMapProcessor");
        if (isWorldMap ? !Mods.loaded("xaeroworldmap")
                : !Mods.loaded("xaerominimap") && !Mods.loaded("xaerominimapfair")) return false;
        boolean ok;
        // Reading any of the class nodes may throw, for example when a class is absent; every
        // exception is treated as a mismatch.
        try {
            var node = xaeroNode(target);
            // Picks the shape check by mixin: the world map check, the radar check for
            // MixinRadarIconManager, or the general check for the rest.
            ok = isWorldMap ? xaeroWorldMapMatches(node)
                    : cls.endsWith(".MixinRadarIconManager") ? xaeroRadarMatches(node)
                    : xaeroMatches(node);
        } catch (Exception e) {
            ok = false;
        }
        // Only mismatches are logged, as a warning naming the mixin; an absent mod returned
        // earlier without logging.
        if (!ok) {
            LoggerFactory.getLogger("polydium/perf").warn(
                    "Installed Xaero's {} doesn't match {}, skipping it", isWorldMap ? "World Map" : "Minimap", cls);
        }
        return ok;
    }

    /**
     * Requires get and reset methods and a field named DOT. Every method whose name starts with
     * get, get itself included, must take an entity as its first parameter in one of the two
     * accepted descriptor spellings and must return XaeroIcon. One getter of any other shape fails
     * the check.
     */
    private static boolean xaeroRadarMatches(ClassNode radar) {
        return xaeroMethod(radar, "get") != null
                && xaeroMethod(radar, "reset") != null
                && radar.fields.stream().anyMatch(f -> f.name.equals("DOT"))
                && radar.methods.stream().filter(m -> m.name.startsWith("get"))
                .allMatch(m -> (m.desc.startsWith("(Lnet/minecraft/world/entity/Entity;")
                        || m.desc.startsWith("(Lnet/minecraft/class_1297;"))
                        && m.desc.endsWith(")Lxaero/common/icon/XaeroIcon;"));
    }

    // The render process must still check, and upload through, the calls the mixin relies on.
    private static boolean xaeroWorldMapMatches(ClassNode regionProcessor) {
        // Descriptors are compared exactly, so a changed return type on any of the three calls
        // rejects the mixin even if the name still matches.
        var process = xaeroMethod(regionProcessor, "onRenderProcess");
        return process != null
                && xaeroInvokes(process, "xaero/map/region/LeveledRegion", "shouldBeProcessed", "()Z")
                && xaeroInvokes(process, "xaero/map/region/texture/RegionTexture", "isUploaded", "()Z")
                && xaeroInvokes(process, "xaero/map/graphics/TextureUploader", "uploadTextures", "()V");
    }

    /**
     * Checks two other classes read by name: each listed getter must exist, matched by name only.
     * The target itself must not declare textureIsReadyToBlit, whose presence counts as a
     * mismatch. Any exception from reading propagates to xaeroCompatible, which turns it into
     * false.
     */
    private static boolean xaeroMatches(ClassNode target) throws Exception {
        var pip = xaeroNode("xaero.hud.minimap.render.MinimapPipRenderState");
        for (var getter : List.of("getWidth", "getHeight", "getScale", "getMinimapScale", "getSize", "getBoxSize")) {
            if (xaeroMethod(pip, getter) == null) return false;
        }
        var mp = xaeroNode("xaero.common.minimap.MinimapProcessor");
        for (var method : List.of("updateZoom", "getMinimapZoom", "getTargetZoom")) {
            if (xaeroMethod(mp, method) == null) return false;
        }
        if (xaeroMethod(target, "textureIsReadyToBlit") != null) return false;
        return true;
    }

    // Reads the class through Mixin's bytecode provider instead of loading it.
    private static ClassNode xaeroNode(String name) throws Exception {
        return MixinService.getService().getBytecodeProvider().getClassNode(name);
    }

    /**
     * Returns the first method with that name whatever its descriptor, or null when there is none,
     * so overloads are not told apart.
     */
    private static MethodNode xaeroMethod(ClassNode node, String name) {
        return node.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElse(null);
    }

    private static int xaeroArgs(MethodNode method, Type arg) {
        int n = 0;
        for (var t : Type.getArgumentTypes(method.desc)) {
            if (t.equals(arg)) n++;
        }
        return n;
    }

    /**
     * True when the method contains a call that matches owner, name and descriptor exactly; the
     * call's opcode is not checked.
     */
    private static boolean xaeroInvokes(MethodNode method, String owner, String name, String desc) {
        for (var insn : method.instructions) {
            if (insn instanceof MethodInsnNode call && call.owner.equals(owner)
                    && call.name.equals(name) && call.desc.equals(desc)) {
                return true;
            }
        }
        return false;
    }

    private static boolean xaeroInvokes(MethodNode method, String name) {
        for (var insn : method.instructions) {
            if (insn instanceof MethodInsnNode call && call.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs its checks top to bottom, and the first rejection wins, so order matters: disable rules
     * come before stand-downs and mod gates. A mixin that no rule rejects and that lies outside
     * the perf.sodium package falls through to true. Example: with polydium.disable=OcclusionCull,
     * MixinOcclusionRegion passes isDisabled but is rejected by the occlusion check further down.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!GPU_PROFILER && (mixinClassName.contains(".gpuprofile.") || mixinClassName.contains("MixinGpuProfile")))
            return false;
        if (isDisabled(mixinClassName)) return false;

        // paired member stands down with its Submit half
        if (mixinClassName.endsWith(".MixinParticleExtractDefer")
                && isDisabled(mixinClassName + "Submit")) return false;

        // Stand-downs run after the disable rules, so an explicitly disabled mixin is never logged
        // as standing down.
        if (standsDown(mixinClassName)) return false;
        // Mixins in the perf.xaero package return the shape check's answer directly, so none of
        // the later gates, OPT_IN included, apply to them.
        if (mixinClassName.contains(".perf.xaero.")) return xaeroCompatible(targetClassName, mixinClassName);
        // An OPT_IN entry applies only when an enable fragment also matches it. The match uses the
        // same two-way substring rule, so enabling Unfocused opts in UnfocusedFullscreenThrottle.
        if (contains(OPT_IN, mixinClassName) && !contains(ENABLED, mixinClassName)) return false;

        // the occlusion mixins and the wait meter stand down when occlusion culling is disabled
        if ((mixinClassName.contains("MixinOcclusion") || mixinClassName.contains("WaitMeter"))
                && isDisabled("OcclusionCull")) return false;

        // Reach mixins lapse together with ParticleAirCollision, and REQUIRES also lists them as
        // its prerequisites, so the dependency holds in both directions.
        if (mixinClassName.contains("ParticleCollisionReach") && isDisabled("ParticleAirCollision")) return false;

        // Applies only while vulkanBackend() holds; the same call gates FenceBatch further down
        // with the opposite sense.
        if (mixinClassName.contains("VulkanBackendList") && !vulkanBackend()) return false;

        // Applies only when Mods.loadedBefore reports the given version for that mod id; the
        // general etf package gate below still applies afterwards.
        if (mixinClassName.endsWith(".MixinEtfSubmitDataPool")
                && !Mods.loadedBefore("entity_texture_features", "7.2.7")) return false;

        // mod-specific mixins only apply when their mod (and version) is present
        if (mixinClassName.contains(".perf.etf.")
                && (!Mods.loaded("entity_texture_features")
                || Mods.loadedBefore("entity_texture_features", "7.2.0"))) return false;

        if (mixinClassName.contains(".perf.emf.")
                && (!Mods.loaded("entity_model_features")
                || Mods.loadedBefore("entity_model_features", "3.3.0"))) return false;

        if (mixinClassName.endsWith(".MixinGammaOptionGate") && !Mods.loaded("gammautils"))
            return false;
        if (mixinClassName.contains(".perf.immediatelyfast.") && !Mods.loaded("immediatelyfast"))
            return false;

        if (mixinClassName.contains(".perf.polytone.") && !Mods.loaded("polytone")) return false;

        // Applies only inside a version window. It is rejected when the mod is absent, when
        // loadedBefore reports 1.1.0, or when loadedBefore does not report 1.2.6.
        if (mixinClassName.contains(".compat.mountopacity.")
                && (!Mods.loaded("mountopacity")
                || Mods.loadedBefore("mountopacity", "1.1.0")
                || !Mods.loadedBefore("mountopacity", "1.2.6"))) return false;

        if (mixinClassName.contains(".perf.ixeris.") && !Mods.loaded("ixeris")) return false;

        if (mixinClassName.endsWith(".MixinDynamicLightOptimisticRead")
                && !Mods.loaded("lambdynlights")) return false;

        if (mixinClassName.endsWith(".MixinLightSourceSetRemove")
                && !Mods.loaded("lambdynlights")) return false;

        if (mixinClassName.endsWith(".MixinLightEntryPosition")
                && !Mods.loaded("lambdynlights")) return false;

        // Rejected when Mods.DYNAMIC_LIGHTS is set, the reverse of the neighbouring mod-presence
        // gates.
        if (mixinClassName.contains(".MixinBlockEntityLightCache")
                && Mods.DYNAMIC_LIGHTS) return false;

        if (mixinClassName.endsWith(".MixinLeafCullScratchPos")
                && !Mods.loaded("cull-fewer-leaves")) return false;

        if (mixinClassName.contains(".lambdabettergrass.")
                && !Mods.loaded("lambdabettergrass")) return false;

        if (mixinClassName.endsWith(".MixinExpandedCylindricalGate")
                && !Mods.loaded("sodium-extra")) return false;

        if (mixinClassName.endsWith(".MixinTierTaggerModeCache")
                && !Mods.loaded("tiertagger") && !Mods.loaded("tier-tagger")) return false;

        if (mixinClassName.contains(".perf.shieldstatus.") && !Mods.loaded("shieldstatus"))
            return false;

        if (mixinClassName.endsWith(".MixinSkyLightSourcesUpdate")
                && !Mods.loadedBefore("scalablelux", "0.3.0-alpha")) return false;

        if ((mixinClassName.endsWith(".MixinClientLightBudget")
                || mixinClassName.endsWith(".MixinClientLightBudgetTick")
                || mixinClassName.endsWith(".MixinClientLightBudgetFlush")
                || mixinClassName.endsWith(".MixinSkyLightSourcesFallback")
                || mixinClassName.endsWith(".MixinChunkLoadDirtyOnce")) && !Mods.loaded("scalablelux"))
            return false;

        if ((mixinClassName.endsWith(".MixinLightNibbleView")
                || mixinClassName.endsWith(".MixinClonedLightView")) && !Mods.loaded("scalablelux"))
            return false;

        // This group of mixins shares one mod-presence requirement. contains() is used for
        // MixinParticleExtractDefer so that its Submit half is covered by the same test.
        if ((mixinClassName.endsWith(".MixinParticleCoreFinalizeCycle")
                || mixinClassName.endsWith(".MixinParticleCoreFinalizeDead")
                || mixinClassName.endsWith(".MixinParticleCoreLightCacheRead")
                || mixinClassName.endsWith(".MixinParticleTickOverlap")
                || mixinClassName.endsWith(".MixinParticleTickOverlapFrame")
                || mixinClassName.contains(".MixinParticleExtractDefer")
                || mixinClassName.endsWith(".MixinParticleCoreAsyncThreshold")
                || mixinClassName.endsWith(".MixinParticleGroupVanillaOnly")) && !Mods.loaded("particle_core"))
            return false;

        // Some of the same particle mixins are also rejected when another mod id is loaded, even
        // when the required one is present.
        if ((mixinClassName.endsWith(".MixinParticleTickOverlap")
                || mixinClassName.endsWith(".MixinParticleTickOverlapFrame")
                || mixinClassName.contains(".MixinParticleExtractDefer")) && Mods.loaded("smart_particles"))
            return false;

        // The full class name is passed so that isDisabled also applies REQUIRES. When that mod is
        // loaded, disabling any prerequisite of ParticleLightBatch, such as ParticleLightDrain,
        // rejects this mixin.
        if (mixinClassName.endsWith(".MixinParticleCoreAsyncThreshold")
                && Mods.loaded("lambdynlights")
                && isDisabled("org.melmevik.polydium.mixin.client.perf.lambdynlights"
                + ".MixinParticleLightBatch")) return false;

        // Rejected when any of four other particle mod ids is loaded.
        if (mixinClassName.endsWith(".MixinParticleCoreAsyncThreshold")
                && (Mods.loaded("eg_particle_interactions") || Mods.loaded("particular")
                || Mods.loaded("ripple") || Mods.loaded("smart_particles"))) return false;

        // These four names need both mod ids at once. endsWith also matches the accessor and
        // invoker names, which have no Mixin prefix.
        if ((mixinClassName.endsWith(".MixinParticleLightBatch")
                || mixinClassName.endsWith(".MixinParticleLightDrain")
                || mixinClassName.endsWith(".ParticleLightSourceInvoker")
                || mixinClassName.endsWith(".ParticleLevelAccessor"))
                && !(Mods.loaded("lambdynlights") && Mods.loaded("particle_core"))) return false;

        if (mixinClassName.endsWith(".MixinC2meSamplePoolKeep")
                && !Mods.loaded("c2me-opts-allocs")) return false;

        if (mixinClassName.contains(".compat.flashback.")
                && !Mods.loaded("flashback")) return false;

        if (mixinClassName.contains(".compat.cwb.") && !Mods.loaded("cwb")) return false;

        if (mixinClassName.endsWith(".MixinReplayEntityTickets")
                && !Mods.loaded("flashback")) return false;

        if (mixinClassName.contains(".MixinBobbySkyFog")
                && !Mods.loaded("bobby")) return false;

        if ((mixinClassName.endsWith(".MixinEntityCullingBlockEntityBox")
                || mixinClassName.endsWith(".MixinBlockEntityCullBox")
                || mixinClassName.contains(".MixinEntityCullingPrefetch"))
                && !Mods.loaded("entityculling")) return false;

        if (mixinClassName.endsWith(".MixinBlockModelHookPrecheck")
                && !Mods.loaded("obe") && !Mods.loaded("overflowanimations")) return false;

        if ((mixinClassName.endsWith(".MixinTransitionRefShare")
                || mixinClassName.endsWith(".MixinTransitionRefHolder"))
                && !Mods.loaded("transition")) return false;

        // The reverse of the backend-list gate: FenceBatch applies only when vulkanBackend() is
        // false. Substring matching covers every mixin whose name contains FenceBatch.
        if (mixinClassName.contains("FenceBatch") && vulkanBackend()) return false;

        if (mixinClassName.endsWith("MixinVulkanOwoBlur")
                && !Mods.loaded("owo")) return false;

        if (mixinClassName.endsWith("MixinIrisUppercasePaths")
                && !Mods.loaded("iris")) return false;

        if (mixinClassName.endsWith("MixinIrisOverrideBaseClose")
                && !Mods.loaded("iris")) return false;

        // ModernFix's own blockstate cache rebuild mixin covers the same ground
        if (mixinClassName.endsWith("MixinBlocksParallelCache")
                && Mods.loaded("modernfix")
                && PolydiumMixinPlugin.class.getClassLoader().getResource(
                "org/embeddedt/modernfix/common/mixin/perf/reduce_blockstate_cache_rebuilds/BlocksMixin.class") != null)
            return false;

        if (mixinClassName.endsWith("MixinBlocksParallelCache")
                && Mods.loaded("fixedminecraft")) return false;

        if (mixinClassName.endsWith("MixinFontrastConfig")
                && !Mods.loaded("fontrast")) return false;

        // Applies when either of the two host mods is loaded.
        if (mixinClassName.endsWith("MixinVulkanBackendListImGui")
                && !Mods.loaded("flashback") && !Mods.loaded("axiom")) return false;

        if (mixinClassName.endsWith("MixinVulkanBackendListFlashbackExport")
                && !Mods.loaded("flashback")) return false;

        // on Sodium 0.8 the Vulkan mixins apply except those written for 0.9 only
        if (mixinClassName.startsWith(SODIUM_VULKAN_PACKAGE)) {
            // For mixins in this package the answer given here is final. On 0.8 every mixin
            // applies except the SODIUM_VULKAN_09_ONLY names; otherwise SODIUM_PERF must hold and
            // names containing Sodium08 are rejected. Example: with 0.7.3 installed,
            // MixinVulkanChunkRenderer applies and a name containing Sodium08 does not.
            return SODIUM_V08
                    ? !Arrays.asList(SODIUM_VULKAN_09_ONLY)
                    .contains(mixinClassName.substring(
                            SODIUM_VULKAN_PACKAGE.length()))
                    : SODIUM_PERF && !mixinClassName.contains("Sodium08");
        }

        // Depends only on the mod being present, so it applies even on versions that SODIUM_PERF
        // rejects.
        if (mixinClassName.endsWith(".MixinSodiumVisibleChunkCount"))
            return Mods.loaded("sodium");

        // The legacy line's mixins (polydium.legacy.mixins.json) follow the legacy settings through
        // legacyGate; the other configs' mixins sit under client. and late.
        if (mixinClassName.startsWith(LEGACY_PACKAGE) && !mixinClassName.startsWith(LEGACY_PACKAGE + "client.")
                && !mixinClassName.startsWith(LEGACY_PACKAGE + "late.")) return legacyGate(mixinClassName);

        // Everything outside the perf.sodium package that survived the gates above applies.
        if (!mixinClassName.startsWith(SODIUM_PERF_PACKAGE)) return true;
        // Inside that package, the installed version must match one of SODIUM_PERF_VERSIONS.
        if (!SODIUM_PERF) return false;
        // The v08 subpackage passes the version check but is still rejected here.
        if (mixinClassName.startsWith(SODIUM_08_PACKAGE)) return false;
        return true;
    }

    private static final String LEGACY_PACKAGE = "org.melmevik.polydium.mixin.";

    /** The legacy line's gates: the legacy setting, or Argentum check, that a legacy mixin's subpackage follows. */
    private static boolean legacyGate(String mixinClassName) {
        PolydiumConfig config = PolydiumConfig.INSTANCE;
        // The first package segment after LEGACY_PACKAGE picks the config gate; anything else always applies.
        String pkg = mixinClassName.substring(LEGACY_PACKAGE.length(), mixinClassName.indexOf('.', LEGACY_PACKAGE.length()));
        // For example, a mixin in LEGACY_PACKAGE + "hud.SomeMixin" yields "hud" and follows
        // config.hudCaching.
        return switch (pkg) {
            case "particle" -> config.particleCollision;
            case "entity" -> config.entityBlockCaching;
            // The world mixins serve both particle collision and entity block caching, so they
            // apply if either option is on.
            case "world" -> config.particleCollision || config.entityBlockCaching;
            case "tick" -> config.tickCulling;
            case "hud" -> config.hudCaching;
            case "hologram" -> config.hologramFastPath;
            case "shadow" -> config.entityShadowCache;
            case "srv" -> config.connectSrvLookup;
            case "limiter" -> config.preciseFrameLimiter;
            case "border" -> config.worldBorderCaching;
            // Skipped when Argentum ships its own GL state mirror.
            case "glmirror" -> config.glStateMirror && !classExists("dev.rdh.argentum.impl.render.GlStateMirror");
            // This gate ignores every Polydium option. It applies only when Argentum's config has
            // a primitive directRendering field, so without Argentum it is skipped.
            case "directrendering" -> argentumHasPrimitiveDirectRendering();
            default -> true;
        };
    }

    /**
     * Whether a class is available to Mixin's bytecode provider, checked without loading it.
     */
    private static boolean classExists(String name) {
        try {
            // The class bytes are read but never defined. A missing class shows up as
            // ClassNotFoundException or IOException, which gives false.
            MixinService.getService().getBytecodeProvider().getClassNode(name);
            return true;
        } catch (ClassNotFoundException | IOException ignored) {
            return false;
        }
    }

    /**
     * Whether Argentum's config declares {@code directRendering} as a primitive {@code boolean} field.
     */
    private static boolean argentumHasPrimitiveDirectRendering() {
        try {
            ClassNode argentum = MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode("dev.rdh.argentum.impl.config.ArgentumConfig");
            // The match uses the field name and the JVM descriptor Z, meaning boolean. A Boolean
            // wrapper field has a different descriptor and does not match.
            return argentum.fields.stream()
                    .anyMatch(field -> field.name.equals("directRendering") && field.desc.equals("Z"));
        } catch (ClassNotFoundException | IOException ignored) {
            return false;
        }
    }

    /**
     * Registers two MixinExtras extensions according to the disable list and the loaded mods.
     * OperationInliner is registered when it is not disabled and any of seven mod ids is loaded;
     * its constructor receives a separate fixed list of names, passed as they stand.
     * LocalRefHoister needs only one mod and must not be disabled. Both tests go through
     * isDisabled, so a fragment such as Inliner also turns the first one off.
     */
    @Override
    public void onLoad(String mixinPackage) {
        if (!isDisabled("OperationInliner")
                && (Mods.loaded("particle_core") || Mods.loaded("mountopacity")
                || Mods.loaded("overflowparticles") || Mods.loaded("lambdynlights")
                || Mods.loaded("obe") || Mods.loaded("entityculling")
                || Mods.loaded("entity_model_features"))) {
            MixinInternals.registerExtension(new OperationInliner(
                    "particle_core",         "mountopacity",
                    "overflowparticles",     "obe",
                    "inline"));
        }
        if (!isDisabled("LocalRefHoister")
                && Mods.loaded("sodium")) {
            MixinInternals.registerExtension(new LocalRefHoister());
        }
        // Iris stays off on the Vulkan back-port: its configs are emptied while still pending.
        if (vulkanBackend() && Mods.loaded("iris")) {
            org.melmevik.polydium.vulkan.IrisVulkanGate.apply();
        }
    }
    @Override
    public String getRefMapperConfig() { return null; }
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override
    public List<String> getMixins() { return null; }
    @Override
    public void preApply(String targetClassName, org.objectweb.asm.tree.ClassNode targetClass,
                         String mixinClassName, IMixinInfo mixinInfo) {}

    /**
     * Internal names of classes whose static methods replace calls in the rewritten targets. Each
     * replacement descriptor built below must exist on them exactly, or the rewritten call fails
     * with NoSuchMethodError when it first runs.
     */
    private static final String OWO_VULKAN = "org/melmevik/polydium/vulkan/OwoVulkan";
    private static final String OWO_GL_ENCODER = "io/wispforest/owo/mixin/ui/access/GlCommandEncoderAccessor";
    private static final String XAERO_VULKAN = "org/melmevik/polydium/vulkan/XaeroVulkan";
    private static final String UC_VULKAN = "org/melmevik/polydium/vulkan/UniversalCraftVulkan";
    private static final String STELLA_VULKAN = "org/melmevik/polydium/vulkan/StellaVulkan";
    private static final String SHINE_VULKAN = "org/melmevik/polydium/vulkan/ShineVulkan";

    /**
     * Dispatches on the mixin name. After the optional writer renaming, the first suffix branch
     * that matches rewrites the target and returns, so each mixin gets at most one rewrite here,
     * and a mixin matching no branch leaves the target untouched. Suffixes without a leading dot,
     * such as MixinVulkanImGui, match any class name that ends in that text.
     */
    @Override
    public void postApply(String targetClassName, org.objectweb.asm.tree.ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
        if (SODIUM_PREFIXED_WRITER
                && mixinClassName.startsWith(SODIUM_PERF_PACKAGE)) {
            // Runs for perf.sodium mixins and does not return, so the same mixin can still reach
            // one of the branches below.
            prefixSodiumWriterCalls(targetClass);
        }
        // far-sky decision sources are only recorded here and inspected lazily
        if (mixinClassName.endsWith(".skyboxify.MixinSkyFeatureRenderer")) {
            // Only the most recently recorded target is kept; skyboxifyFarSky scans it on its next
            // call and then clears it.
            skyboxifyRenderer = targetClass;
            return;
        }
        for (var suffix : FAR_SKY_MIXINS) {
            if (mixinClassName.endsWith(suffix)) {
                // The node is held by reference, so the later scan sees the class as it is at that
                // time, not as it was here.
                FAR_SKY_TARGETS.add(targetClass);
                return;
            }
        }
        if (mixinClassName.endsWith(".MixinModelPartCallbackPool")) {
            for (var method : targetClass.methods) {
                // Every method is scanned; a method with no matching allocation is left unchanged.
                poolCancellableCallbacks(method);
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinEtfSubmitDataPool")) {
            for (var method : targetClass.methods) {
                // Only constructors are rewritten.
                if (method.name.equals("<init>")) {
                    poolEtfSubmitData(method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinGammaOptionGate")) {
            for (var method : targetClass.methods) {
                // The gamma handler's early checks are copied into every method whose callback
                // allocation calls that handler.
                precheckCallbacks(targetClass, method, "gammautils$getModValue");
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinBlockModelHookPrecheck")) {
            for (var method : targetClass.methods) {
                precheckCallbacks(targetClass, method, "obe$getBlockStateModel", "overflowanimations$fastGrass");
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinLightSourceSetRemove")) {
            for (var method : targetClass.methods) {
                // The descriptor must match exactly, so an overload with another parameter type is
                // left alone.
                if (method.name.equals("removeLightSource")
                        && method.desc.equals("(Ldev/lambdaurora/lambdynlights/engine/source/EntityDynamicLightSourceBehavior;)V")) {
                    setRemoveLightSource(method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinParticleTickOverlap")) {
            for (var method : targetClass.methods) {
                // endsWith lets merged names that carry extra prefixes match, while the descriptor
                // prefix requires the Map and BiConsumer parameters to come first.
                if (method.name.endsWith("asyncParticleTicking")
                        && method.desc.startsWith("(Ljava/util/Map;Ljava/util/function/BiConsumer;")) {
                    // Task tracking only happens inside deferParticleCoreJoin, once its single
                    // allOf and iterator calls are found.
                    deferParticleCoreJoin(method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinParticleLightDrain")
                || mixinClassName.endsWith(".MixinParticleCoreFinalizeDead")) {
            for (var method : targetClass.methods) {
                if (method.name.endsWith("asyncParticleTicking")
                        && method.desc.startsWith("(Ljava/util/Map;Ljava/util/function/BiConsumer;")) {
                    trackParticleCoreTasks(method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinParticleCoreAsyncThreshold")) {
            for (var method : targetClass.methods) {
                if (method.name.endsWith("asyncParticleTicking")
                        && method.desc.startsWith("(Ljava/util/Map;Ljava/util/function/BiConsumer;")) {
                    // The threshold rewrite runs before tracking. The two rewrites touch different
                    // calls, so their order does not change the result.
                    lowerParticleCoreAsyncThreshold(method);
                    trackParticleCoreTasks(method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinChunkLoadDirtyOnce")) {
            for (var method : targetClass.methods) {
                if (method.name.endsWith("$postChunkLoadHook")) {
                    chunkLoadDirtyOnce(targetClass, method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinExpandedCylindricalGate")) {
            for (var method : targetClass.methods) {
                if (method.name.equals("processQueue")) {
                    gateExpandedCylindricalTraversal(targetClass, method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinClientLightBudget")) {
            for (var method : targetClass.methods) {
                if (method.name.equals("propagateChanges") && method.desc.equals("()V")) {
                    budgetLightTasks(targetClass, method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinTextDisplaySplitter")) {
            for (var method : targetClass.methods) {
                // Every method of the target gets its this-capturing lambdas cached.
                cacheThisLambdas(targetClass, method);
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinBlockRendererLambdaCache")) {
            for (var method : targetClass.methods) {
                // Only renderModel is rewritten here, unlike the splitter branch above, which
                // covers every method.
                if (method.name.equals("renderModel")) {
                    cacheThisLambdas(targetClass, method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinTransitionRefShare")) {
            for (var method : targetClass.methods) {
                // Only setTransitionEntity overloads that return void and whose last parameter is
                // an object type are rewritten.
                if (method.name.equals("setTransitionEntity") && method.desc.endsWith(";)V")) {
                    shareTransitionRef(method);
                }
            }
            return;
        }
        if (mixinClassName.endsWith(".MixinFaceCullCacheFix")) {
            for (var method : targetClass.methods) {
                fixBitMaskEqualsOne(method);
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanBackendListAsyncParticles")) {
            // move VulkanMod references onto Polydium's stand-ins
            var renamed = new ClassNode();
            // The target is copied through a remapper into a fresh node, and only its fields and
            // methods are copied back, so the class header, interfaces and class annotations keep
            // their original names.
            targetClass.accept(new ClassRemapper(renamed, new Remapper() {
                @Override
                public String map(String name) {
                    // Example: a name such as net/vulkanmod/a/Foo maps to
                    // org/melmevik/polydium/vulkan/AsyncParticlesVulkan$Foo, and so does any name
                    // ending in /compat/vulkanmod/RendererAddon; every other name stays as it is.
                    return !name.startsWith("net/vulkanmod/") && !name.endsWith("/compat/vulkanmod/RendererAddon")
                            ? name
                            : "org/melmevik/polydium/vulkan/AsyncParticlesVulkan$"
                            + name.substring(name.lastIndexOf('/') + 1);
                }
            }));
            targetClass.fields = renamed.fields;
            targetClass.methods = renamed.methods;
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanBackendListDistantHorizons")) {
            // Returns without changes, so no later branch touches these targets.
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanDhLightmap")) {
            for (var method : targetClass.methods) {
                // toArray gives a snapshot, so nodes can be removed and replaced while looping.
                for (var insn : method.instructions.toArray()) {
                    if (insn instanceof TypeInsnNode cast
                            && cast.getOpcode() == Opcodes.CHECKCAST && cast.desc.equals(GL_TEXTURE)) {
                        // Every such cast is removed, not only those in front of a GL_ID call, so
                        // the value reaches the static call as a plain Object.
                        method.instructions.remove(cast);
                    } else if (insn instanceof MethodInsnNode call
                            && call.name.equals(GL_ID) && call.owner.equals(GL_TEXTURE)) {
                        // The static call keeps the stack shape: it consumes the value the
                        // instance call used as its receiver and pushes an int.
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                                "org/melmevik/polydium/vulkan/VulkanActive", "textureId", "(Ljava/lang/Object;)I"));
                    }
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanOwoBlur")) {
            for (var method : targetClass.methods) {
                // Only methods whose names end with drawBlur are rewritten.
                if (!method.name.endsWith("drawBlur")) continue;
                for (var insn : method.instructions.toArray()) {
                    if (insn instanceof TypeInsnNode cast
                            && cast.getOpcode() == Opcodes.CHECKCAST && cast.desc.equals(OWO_GL_ENCODER)) {
                        method.instructions.remove(cast);
                    } else if (insn instanceof MethodInsnNode setPass
                            && setPass.owner.equals(OWO_GL_ENCODER) && setPass.name.equals("owo$setInRenderPass")) {
                        // The instance call on the accessor becomes a static call whose first
                        // argument is the former receiver, followed by the boolean.
                        method.instructions.set(setPass, new MethodInsnNode(Opcodes.INVOKESTATIC, OWO_VULKAN,
                                "setInRenderPass", "(Ljava/lang/Object;Z)V"));
                    } else if (insn instanceof MethodInsnNode copy && copy.name.equals("copyTextureToTexture")
                            && copy.owner.equals("com/mojang/blaze3d/systems/CommandEncoder")) {
                        // The receiver type is prepended to the original descriptor, so an
                        // original (LA;I)V on that owner becomes
                        // (Lcom/mojang/blaze3d/systems/CommandEncoder;LA;I)V and the stack needs
                        // no change.
                        method.instructions.set(copy, new MethodInsnNode(Opcodes.INVOKESTATIC, OWO_VULKAN,
                                "copyTextureToTexture", "(L" + copy.owner + ";" + copy.desc.substring(1)));
                    }
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanOwoBraid")) {
            for (var method : targetClass.methods) {
                for (var insn : method.instructions) {
                    // Every window destroy call in every method is sent to OWO_VULKAN under the
                    // same name and descriptor.
                    if (insn instanceof MethodInsnNode call
                            && call.owner.equals("org/lwjgl/glfw/GLFW") && call.name.equals("glfwDestroyWindow")) {
                        call.owner = OWO_VULKAN;
                    }
                }
                var body = new InsnList();
                // ALOAD 2 takes the Runnable from slot 2, which holds it only if the long fills
                // slots 0 and 1, so the method is taken to be static; the Vulkan path just runs
                // the Runnable.
                if (method.name.equals("withContext") && method.desc.equals("(JLjava/lang/Runnable;)V")) {
                    body.add(new VarInsnNode(Opcodes.ALOAD, 2));
                    body.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/lang/Runnable", "run", "()V", true));
                } else if (method.name.startsWith("lambda$create$")) {
                    // Pushes the MutableLong from slot 3, then the two ints and the String, calls
                    // braidCreateWindow and stores the returned long through setValue. The deepest
                    // point is four slots (a reference, two ints and a reference), which is why
                    // maxStack is raised to at least 4.
                    body.add(new VarInsnNode(Opcodes.ALOAD, 3));
                    body.add(new VarInsnNode(Opcodes.ILOAD, 0));
                    body.add(new VarInsnNode(Opcodes.ILOAD, 1));
                    body.add(new VarInsnNode(Opcodes.ALOAD, 2));
                    body.add(new MethodInsnNode(Opcodes.INVOKESTATIC, OWO_VULKAN, "braidCreateWindow",
                            "(IILjava/lang/String;)J"));
                    body.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "org/apache/commons/lang3/mutable/MutableLong",
                            "setValue", "(J)V"));
                } else if (method.name.startsWith("lambda$recreateLocalFbo$")) {
                    // Reads the long handle field of the instance in slot 0 and passes it to
                    // braidResize.
                    body.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    body.add(new FieldInsnNode(Opcodes.GETFIELD, targetClass.name, "handle", "J"));
                    body.add(new MethodInsnNode(Opcodes.INVOKESTATIC, OWO_VULKAN, "braidResize", "(J)V"));
                } else if (method.name.startsWith("lambda$endRendering$")) {
                    body.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    body.add(new FieldInsnNode(Opcodes.GETFIELD, targetClass.name, "handle", "J"));
                    body.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    body.add(new FieldInsnNode(Opcodes.GETFIELD, targetClass.name, "remoteTarget",
                            "Lcom/mojang/blaze3d/pipeline/TextureTarget;"));
                    body.add(new MethodInsnNode(Opcodes.INVOKESTATIC, OWO_VULKAN, "braidPresent",
                            "(JLcom/mojang/blaze3d/pipeline/RenderTarget;)V"));
                } else {
                    // Methods that match none of the four shapes keep their bodies; only the
                    // destroy redirect above applies to them.
                    continue;
                }
                body.add(new InsnNode(Opcodes.RETURN));
                // Every body ends in RETURN, so under Vulkan the original code is skipped; when
                // Vulkan is inactive the guard jumps past the body.
                method.instructions.insert(vulkanReturn(body));
                method.maxStack = Math.max(method.maxStack, 4);
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanStella")) {
            for (var method : targetClass.methods) {
                for (var insn : method.instructions) {
                    // All GL33C calls are moved to STELLA_VULKAN with unchanged names and
                    // descriptors, so that class must declare matching static methods.
                    if (insn instanceof MethodInsnNode call && call.owner.equals("org/lwjgl/opengl/GL33C")) {
                        call.owner = STELLA_VULKAN;
                    }
                }
                // When VulkanActive.active is true, the value in slot 1 is handed to
                // STELLA_VULKAN.renderToTexture and the method returns; otherwise control jumps to
                // proceed and the original body runs.
                if (method.name.equals("renderToTexture")
                        && method.desc.startsWith("(Lco/stellarskys/stella/api/lumina/LuminaPIPRenderer$LuminaRenderState;")) {
                    var guard = new InsnList();
                    var proceed = new LabelNode();
                    guard.add(new FieldInsnNode(Opcodes.GETSTATIC,
                            "org/melmevik/polydium/vulkan/VulkanActive", "active", "Z"));
                    guard.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
                    guard.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    guard.add(new MethodInsnNode(Opcodes.INVOKESTATIC, STELLA_VULKAN,
                            "renderToTexture", "(Ljava/lang/Object;)V"));
                    guard.add(new InsnNode(Opcodes.RETURN));
                    guard.add(proceed);
                    method.instructions.insert(guard);
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanOdin")) {
            // Companion classes have only draw replaced; other targets have every public instance
            // method replaced except those listed in ODIN_KEEP.
            boolean companion = targetClass.name.endsWith("$Companion");
            for (var method : targetClass.methods) {
                for (var insn : method.instructions) {
                    // Only the NanoVG calls listed in ODIN_NVG, keyed by name plus descriptor, are
                    // moved.
                    if (insn instanceof MethodInsnNode call && call.owner.startsWith("org/lwjgl/nanovg/NanoVG")
                            && ODIN_NVG.contains(call.name + call.desc)) {
                        call.owner = ODIN_VULKAN;
                    }
                }
                // public instance methods, except constructors and the kept ones
                if ((method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) == Opcodes.ACC_PUBLIC
                        && !method.name.equals("<init>")
                        && (companion ? method.name.equals("draw") : !ODIN_KEEP.contains(method.name))) {
                    // The mask test keeps public methods and drops static ones: a public static
                    // method sets both bits, which is not equal to ACC_PUBLIC alone, so it is
                    // skipped.
                    method.instructions.insert(vulkanReturn(odinVulkan(targetClass.name, method)));
                    // getArgumentsAndReturnSizes packs the argument size, the implicit this
                    // included, above two low bits, so shifting right by two recovers it; the
                    // extra slot covers the image lookup. Example: (FFF)V packs (4 << 2) | 0 = 16,
                    // and 16 >> 2 plus 1 gives 5.
                    method.maxStack = Math.max(method.maxStack,
                            (Type.getArgumentsAndReturnSizes(method.desc) >> 2) + 1);
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanShine")) {
            for (var method : targetClass.methods) {
                for (var insn : method.instructions.toArray()) {
                    if (insn instanceof MethodInsnNode call) {
                        // In ensureAttachment, the value returned by resolveDirectStateAccess is
                        // passed through attachmentGate, which takes and returns an Object, so
                        // that call must return a reference.
                        if (call.name.equals("resolveDirectStateAccess") && method.name.equals("ensureAttachment")) {
                            method.instructions.insert(call, new MethodInsnNode(Opcodes.INVOKESTATIC, SHINE_VULKAN,
                                    "attachmentGate", "(Ljava/lang/Object;)Ljava/lang/Object;"));
                        } else if (call.owner.equals("org/lwjgl/opengl/GL20")
                                && SHINE_GL.contains(call.name + call.desc)) {
                            // Only the three GL20 calls in SHINE_GL are moved; other GL20 calls
                            // stay on GL20.
                            call.owner = SHINE_VULKAN;
                        }
                    }
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanReflex")) {
            for (var method : targetClass.methods) {
                for (var insn : method.instructions) {
                    // The owner prefix admits any class whose name starts with GL3, so the same
                    // key list applies to each of them.
                    if (insn instanceof MethodInsnNode call && call.owner.startsWith("org/lwjgl/opengl/GL3")
                            && REFLEX_GL.contains(call.name + call.desc)) {
                        call.owner = REFLEX_VULKAN;
                    }
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanBackendListImGui")) {
            for (var method : targetClass.methods) {
                // Only methods merged from mixins whose class name has the checked package prefix
                // are rewritten. Methods of the target itself and of other mixins keep their GL
                // calls.
                if (!mergedFrom(method).startsWith("com.moulberry.")) continue;
                for (var insn : method.instructions.toArray()) {
                    if (insn instanceof MethodInsnNode call && isMoulberryGl(call)) {
                        call.owner = MOULBERRY_VULKAN;
                    }
                }
                // Void methods whose name contains afterMainBlit return at once while Vulkan is
                // active.
                if (method.name.contains("afterMainBlit") && method.desc.endsWith(")V")) {
                    method.instructions.insert(vulkanReturn(new InsnNode(Opcodes.RETURN)));
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanImGui")) {
            // The host mod id is chosen from the target's package and later passed to
            // moulberryRenderer as the app tag.
            String mod = targetClass.name.startsWith("com/moulberry/flashback/") ? "flashback" : "axiom";
            for (var method : targetClass.methods) {
                for (var insn : method.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode call)) continue;
                    if (call.name.equals(GL_ID) && call.owner.equals(GL_TEXTURE)) {
                        // The cast is removed only when it directly precedes the call; any other
                        // cast stays.
                        if (call.getPrevious() instanceof TypeInsnNode cast && cast.getOpcode() == Opcodes.CHECKCAST) {
                            method.instructions.remove(cast);
                        }
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN,
                                "textureId", "(Ljava/lang/Object;)I"));
                    } else if (isMoulberryGl(call)) {
                        call.owner = MOULBERRY_VULKAN;
                        // tag the pipeline returned by setupPipeline with its cull face
                        if (call.name.equals("glCullFace") && method.name.equals("setupPipeline")) {
                            // At each reference return in setupPipeline, the returned pipeline is
                            // duplicated and the copy is passed to tagCullFace, leaving the
                            // original on the stack for ARETURN.
                            for (var ret : method.instructions.toArray()) {
                                if (ret.getOpcode() == Opcodes.ARETURN) {
                                    method.instructions.insertBefore(ret, new InsnNode(Opcodes.DUP));
                                    method.instructions.insertBefore(ret, new MethodInsnNode(Opcodes.INVOKESTATIC,
                                            MOULBERRY_VULKAN, "tagCullFace",
                                            "(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V"));
                                }
                            }
                        }
                    }
                }
                if (method.name.equals("bindDepth") && method.desc.equals("(" + RENDER_TARGET + ")V")) {
                    method.instructions.insert(vulkanReturn(new VarInsnNode(Opcodes.ALOAD, 0),
                            new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN, "bindDepth",
                                    "(Ljava/lang/Object;)V"),
                            new InsnNode(Opcodes.RETURN)));
                }
                if (method.name.equals("readDepth")
                        && method.desc.equals("(" + RENDER_TARGET + "IIII)Ljava/util/concurrent/CompletableFuture;")) {
                    method.instructions.insert(vulkanReturn(new VarInsnNode(Opcodes.ALOAD, 0),
                            new VarInsnNode(Opcodes.ILOAD, 1), new VarInsnNode(Opcodes.ILOAD, 2),
                            new VarInsnNode(Opcodes.ILOAD, 3), new VarInsnNode(Opcodes.ILOAD, 4),
                            new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN, "readDepth",
                                    "(Ljava/lang/Object;IIII)Ljava/util/concurrent/CompletableFuture;"),
                            new InsnNode(Opcodes.ARETURN)));
                }
                // Only the SaveableFramebuffer target gets the three download hooks.
                if (targetClass.name.endsWith("/exporting/SaveableFramebuffer")) {
                    if (method.name.equals("startDownload") && method.desc.equals("(" + MC_TEXTURE + "II)V")) {
                        method.instructions.insert(vulkanReturn(new VarInsnNode(Opcodes.ALOAD, 0),
                                new VarInsnNode(Opcodes.ALOAD, 1), new VarInsnNode(Opcodes.ILOAD, 2),
                                new VarInsnNode(Opcodes.ILOAD, 3),
                                new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN, "startDownload",
                                        "(Ljava/lang/Object;" + MC_TEXTURE + "II)V"),
                                new InsnNode(Opcodes.RETURN)));
                    } else if (method.name.equals("finishDownload") && method.desc.startsWith("(II)L")) {
                        method.instructions.insert(vulkanReturn(new VarInsnNode(Opcodes.ALOAD, 0),
                                new VarInsnNode(Opcodes.ILOAD, 1), new VarInsnNode(Opcodes.ILOAD, 2),
                                new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN, "finishDownload",
                                        "(Ljava/lang/Object;II)Ljava/lang/Object;"),
                                new TypeInsnNode(Opcodes.CHECKCAST, Type.getReturnType(method.desc).getInternalName()),
                                new InsnNode(Opcodes.ARETURN)));
                    } else if (method.name.equals("close") && method.desc.equals("()V")) {
                        // This body has no return, so after closeDownload the guard falls through
                        // into the original close code, which also runs.
                        method.instructions.insert(vulkanReturn(new VarInsnNode(Opcodes.ALOAD, 0),
                                new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN, "closeDownload",
                                        "(Ljava/lang/Object;)V")));
                    }
                }
                if (targetClass.name.endsWith("/CustomImGuiImplGl3")) {
                    // Methods for which moulberryRenderer returns null keep their original bodies.
                    var body = moulberryRenderer(mod, method);
                    if (body != null) {
                        method.instructions.insert(vulkanReturn(body));
                    }
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanJourneyMap")) {
            for (var method : targetClass.methods) {
                for (var insn : method.instructions.toArray()) {
                    // Unlike the ImGui branch, a GL_ID call here is rewritten only when a
                    // CHECKCAST sits directly before it.
                    if (insn instanceof MethodInsnNode call
                            && call.name.equals(GL_ID) && call.owner.equals(GL_TEXTURE)
                            && call.getPrevious() instanceof TypeInsnNode cast && cast.getOpcode() == Opcodes.CHECKCAST) {
                        method.instructions.remove(cast);
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                                "org/melmevik/polydium/vulkan/VulkanActive", "textureId", "(Ljava/lang/Object;)I"));
                    }
                }
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanXaeroWorldMap")) {
            // Counts of patched sites, reported in one log line per target class.
            int versions = 0;
            int majors = 0;
            int ignores = 0;
            for (var method : targetClass.methods) {
                for (var insn : method.instructions.toArray()) {
                    // Any Integer constant whose upper 16 bits equal 2 counts; for example 131077
                    // >>> 16 is 2. This applies only in the save and load methods of
                    // LeveledRegion, and the value then passes through cacheVersion(I)I, whose
                    // result is used in its place.
                    if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Integer version
                            && version >>> 16 == 2
                            && targetClass.name.equals("xaero/map/region/LeveledRegion")
                            && (method.name.equals("saveCacheTextures") || method.name.equals("loadCacheTextures"))) {
                        // cache version constant
                        method.instructions.insert(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, XAERO_VULKAN,
                                "cacheVersion", "(I)I"));
                        versions++;
                    } else if (insn.getOpcode() == Opcodes.ICONST_2 && method.name.equals("loadCacheTextures")
                            && insn.getNext().getOpcode() == Opcodes.IF_ICMPGT
                            && insn.getNext().getNext().getOpcode() == Opcodes.ILOAD
                            && insn.getNext().getNext().getNext() instanceof IntInsnNode minor
                            && minor.getOpcode() == Opcodes.BIPUSH && minor.getNext().getOpcode() == Opcodes.IF_ICMPGT) {
                        // major/minor version comparison
                        method.instructions.set(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, XAERO_VULKAN,
                                "cacheMajor", "()I"));
                        method.instructions.insert(minor, new MethodInsnNode(Opcodes.INVOKESTATIC, XAERO_VULKAN,
                                "cacheMinor", "(I)I"));
                        majors++;
                    } else if (insn instanceof MethodInsnNode level && level.name.equals("getLevel")
                            && method.name.equals("readCacheData")
                            && level.getNext().getOpcode() == Opcodes.IFNE
                            && level.getNext().getNext().getNext().getOpcode() == Opcodes.IFEQ) {
                        // Matches, in readCacheData, a getLevel call followed by IFNE, one other
                        // instruction and IFEQ; a new label is placed right after that IFEQ.
                        var afterLevelCheck = new LabelNode();
                        method.instructions.insert(level.getNext().getNext().getNext(), afterLevelCheck);
                        var ignoreCacheCheck = new InsnList();
                        ignoreCacheCheck.add(new VarInsnNode(Opcodes.ILOAD, 2));
                        ignoreCacheCheck.add(new MethodInsnNode(Opcodes.INVOKESTATIC, XAERO_VULKAN, "ignoreCache", "(I)Z"));
                        ignoreCacheCheck.add(new JumpInsnNode(Opcodes.IFNE, afterLevelCheck));
                        // Inserted before the instruction that precedes getLevel. The int in slot
                        // 2 goes to ignoreCache, and a true result jumps to the new label, past
                        // the whole getLevel test.
                        method.instructions.insertBefore(level.getPrevious(), ignoreCacheCheck);
                        ignores++;
                    }
                }
            }
            // Logs only for these two targets; other targets of this mixin are patched without a
            // log line.
            if (targetClass.name.equals("xaero/map/region/LeveledRegion")) {
                LoggerFactory.getLogger("polydium/vulkan").info(
                        "Patched Xaero's World Map cache version ({} versions, {} major checks)", versions, majors);
            } else if (targetClass.name.equals("xaero/map/region/texture/RegionTexture")) {
                LoggerFactory.getLogger("polydium/vulkan").info(
                        "Patched Xaero's World Map cache reader ({} sites)", ignores);
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanEssential")
                || mixinClassName.endsWith("MixinVulkanUniversalCraft")) {
            // Targets under a /universal/render/ package get their bodies from
            // universalCraftVulkan; every other target gets them from essentialVulkan.
            boolean universalCraft = targetClass.name.contains("/universal/render/");
            for (var method : targetClass.methods) {
                // Only GuiRenderSetupKt swaps its Matrix4f.get call; every other class filters
                // isZZeroToOne results instead.
                boolean guiSetup = targetClass.name.equals("gg/essential/util/GuiRenderSetupKt");
                for (var insn : method.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode call)) continue;
                    if (!guiSetup && call.name.equals("isZZeroToOne")
                            && call.owner.equals("gg/essential/util/GuiEssentialPlatform")) {
                        method.instructions.insert(call, new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN,
                                "isZZeroToOne", "(Z)Z"));
                    } else if (guiSetup && call.owner.equals("org/joml/Matrix4f") && call.name.equals("get")
                            && call.desc.equals("(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;")) {
                        // The static replacement takes the matrix and the buffer in the same stack
                        // order as the instance call and returns the buffer, so nothing else has
                        // to change.
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN,
                                "guiProjection", "(Lorg/joml/Matrix4f;Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;"));
                    }
                }
                var body = universalCraft ? universalCraftVulkan(targetClass.name, method)
                        : essentialVulkan(targetClass.name, method);
                // Methods without a replacement body keep only the call-site edits made above.
                if (body == null) continue;
                // Same guard shape as vulkanReturn: the body runs only while VulkanActive.active
                // is true and must end in its own return.
                var guard = new InsnList();
                var proceed = new LabelNode();
                guard.add(new FieldInsnNode(Opcodes.GETSTATIC,
                        "org/melmevik/polydium/vulkan/VulkanActive", "active", "Z"));
                guard.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
                guard.add(body);
                guard.add(proceed);
                method.instructions.insert(guard);
            }
            return;
        }
        if (mixinClassName.endsWith("MixinVulkanRenderAhead")
                || mixinClassName.endsWith("MixinVulkanSodiumGuard")) {
            // Sodium's GL frame handlers return immediately while Vulkan is active
            for (var method : targetClass.methods) {
                // Any void method whose name contains one of the handler names, including merged
                // names with extra prefixes, gets an early return while Vulkan is active.
                if (method.desc.endsWith(")V")
                        && Arrays.stream(SODIUM_GL_HANDLERS).anyMatch(method.name::contains)) {
                    var guard = new InsnList();
                    var proceed = new LabelNode();
                    guard.add(new FieldInsnNode(Opcodes.GETSTATIC,
                            "org/melmevik/polydium/vulkan/VulkanActive", "active", "Z"));
                    guard.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
                    guard.add(new InsnNode(Opcodes.RETURN));
                    guard.add(proceed);
                    method.instructions.insert(guard);
                }
            }
        }
    }

    /** Renames calls on Sodium's vertex buffer writer to their sodium$-prefixed names. */
    public static void prefixSodiumWriterCalls(ClassNode targetClass) {
        // Names already starting with sodium$ are skipped, so a second pass over the same class
        // changes nothing; a call named foo becomes sodium$foo once.
        for (var method : targetClass.methods) {
            for (var insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(SODIUM_WRITER)
                        && !call.name.startsWith("sodium$")) {
                    call.name = "sodium$" + call.name;
                }
            }
        }
    }

    /**
     * Keys are the method name joined to its descriptor and are matched against call.name +
     * call.desc, for example glUniform1i(II)V.
     */
    private static final Set<String> SHINE_GL = Set.of(
            "glGetUniformLocation(ILjava/lang/CharSequence;)I",
            "glUniform1i(II)V",
            "glUniform4fv(ILjava/nio/FloatBuffer;)V");

    private static final String REFLEX_VULKAN =
            "org/melmevik/polydium/vulkan/ReflexVulkan";
    private static final Set<String> REFLEX_GL = Set.of(
            "glGenQueries()I", "glDeleteQueries(I)V", "glQueryCounter(II)V",
            "glGetQueryObjecti64(II)J", "glGetInteger64v(I[J)V",
            "glGetQueryiv(II[I)V", "glFinish()V");

    // Raw GL calls in the ImGui renderers that are redirected to the Vulkan stand-in.
    private static final String MOULBERRY_VULKAN =
            "org/melmevik/polydium/vulkan/MoulberryVulkan";
    /**
     * Includes GlStateManager entries whose names start with an underscore. isMoulberryGl accepts
     * entries only on that owner or on a class under org/lwjgl/opengl whose name starts with GL.
     */
    private static final Set<String> MOULBERRY_GL = Set.of(
            "glGetInteger(I)I", "_glBindFramebuffer(II)V", "_viewport(IIII)V",
            "glGetIntegerv(I[I)V",
            "_bindTexture(I)V", "glTexParameteri(III)V", "_deleteTexture(I)V",
            "glCullFace(I)V",
            "glReadPixels(IIIIII[F)V", "glGenQueries()I", "glBeginQuery(II)V",
            "glEndQuery(I)V", "glGetQueryObjecti(II)I", "glDeleteQueries(I)V");

    /**
     * Owner that receives both the redirected NanoVG calls and the forwarded public methods built
     * by odinVulkan.
     */
    private static final String ODIN_VULKAN = "org/melmevik/polydium/vulkan/OdinVulkan";
    /**
     * Parameters with this descriptor are forwarded as the int handle returned by the target's own
     * getImage.
     */
    private static final String ODIN_IMAGE = "Lcom/odtheking/odin/utils/ui/rendering/Image;";

    /**
     * Both the owner and the name plus descriptor must match; a listed name on any other owner
     * stays where it is.
     */
    private static boolean isMoulberryGl(MethodInsnNode call) {
        return (call.owner.startsWith("org/lwjgl/opengl/GL")
                || call.owner.equals("com/mojang/blaze3d/opengl/GlStateManager"))
                && MOULBERRY_GL.contains(call.name + call.desc);
    }

    // Vulkan replacement bodies for the embedded Gl3 ImGui renderer's methods,
    // tagged with the host mod's id; null for methods that keep their body.
    private static InsnList moulberryRenderer(String app, MethodNode method) {
        Type[] args = Type.getArgumentTypes(method.desc);
        Type returnType = Type.getReturnType(method.desc);
        InsnList out = new InsnList();
        switch (method.name + method.desc.substring(0, method.desc.indexOf(')') + 1)) {
            case "init()", "init(Ljava/lang/String;)", "newFrame()",
                    "updateFontsTexture()", "destroyFontsTexture()" -> {
                // The host mod id is pushed as the only argument; the method's own String
                // parameter, if it has one, is not passed on.
                out.add(new LdcInsnNode(app));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN,
                        method.name, "(Ljava/lang/String;)V"));
            }
            case "shutdown()", "dispose()" -> {
                out.add(new LdcInsnNode(app));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN,
                        "destroyFontsTexture", "(Ljava/lang/String;)V"));
            }
            case "getTextureId(Lcom/mojang/blaze3d/textures/GpuTextureView;)" -> {
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN,
                        "getTextureId", "(Ljava/lang/Object;)J"));
            }
            case "setSampleNearest(J)", "setSampleLinear(J)" -> {
                // LLOAD 1 reads the long parameter that follows the instance in slot 0.
                out.add(new VarInsnNode(Opcodes.LLOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN,
                        method.name, "(J)V"));
            }
            default -> {
                // Any other method keeps its body unless it is renderDrawData with exactly one
                // parameter.
                if (!method.name.equals("renderDrawData") || args.length != 1) return null;
                out.add(new LdcInsnNode(app));
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, MOULBERRY_VULKAN,
                        "renderDrawData", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;"));
                out.add(returnType.getSort() == Type.VOID ? new InsnNode(Opcodes.POP)
                        : new TypeInsnNode(Opcodes.CHECKCAST, returnType.getInternalName()));
            }
        }
        // Boolean methods get a constant true pushed before the return, so under Vulkan they
        // report true.
        if (returnType.getSort() == Type.BOOLEAN) out.add(new InsnNode(Opcodes.ICONST_1));
        // getOpcode picks the return instruction that fits the type: RETURN for void, LRETURN for
        // the long from getTextureId, ARETURN for references and IRETURN for the boolean.
        out.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
        return out;
    }

    // NanoVG calls in Odin that are redirected to the Vulkan stand-in.
    private static final Set<String> ODIN_NVG = Set.of(
            "nvgCreate(I)J",
            "nvgCreateImageRGBA(JIIILjava/nio/ByteBuffer;)I",
            "nvgDeleteImage(JI)V");

    // Odin methods that keep their own body.
    private static final Set<String> ODIN_KEEP = Set.of(
            "createImage", "deleteImage", "devicePixelRatio", "getDefaultFont");
    // Odin methods that do nothing under Vulkan.
    private static final Set<String> ODIN_NOOP = Set.of(
            "beginFrame(FF)V", "endFrame()V", "globalAlpha(F)V",
            "createNVGImage(III)I", "image(IIIIIIIFFFFF)V");

    private static final String ESSENTIAL_VULKAN =
            "org/melmevik/polydium/vulkan/EssentialVulkan";
    private static final String MC_TEXTURE = "Lcom/mojang/blaze3d/textures/GpuTexture;";

    /**
     * Internal name whose NEW allocations poolCancellableCallbacks looks for.
     */
    private static final String CALLBACK_INFO =
            "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CALLBACK_INFO_POOL =
            "org/melmevik/polydium/client/perf/CallbackInfoPool";

    /**
     * Allocation type replaced inside constructors by poolEtfSubmitData.
     */
    private static final String ETF_SUBMIT_DATA =
            "traben/entity_texture_features/features/state/ETFSubmitData";
    /**
     * Pool class whose acquire() returns an Object or null and whose created(Object) receives each
     * newly built instance.
     */
    private static final String ETF_SUBMIT_DATA_POOL =
            "org/melmevik/polydium/client/perf/EtfSubmitDataPool";

    /**
     * Builds the Vulkan body for one method. Names in ODIN_NOOP return at once, with 0 for int
     * results. Every other method forwards its arguments to a static method of the same name on
     * ODIN_VULKAN, turning image parameters into int handles and ODIN_ package or Kotlin types
     * into Object, then returns that method's result.
     */
    private static InsnList odinVulkan(String odin, MethodNode method) {
        InsnList out = new InsnList();
        Type returnType = Type.getReturnType(method.desc);
        if (ODIN_NOOP.contains(method.name + method.desc)) {
            // ODIN_NOOP lists only void and int methods, so these two cases cover every entry.
            if (returnType.getSort() == Type.INT) out.add(new InsnNode(Opcodes.ICONST_0));
            out.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
            return out;
        }
        var forwarded = new StringBuilder("(");
        // Slot 0 holds the instance, since only instance methods reach here; each argument
        // advances the slot by its size.
        int slot = 1;
        for (var arg : Type.getArgumentTypes(method.desc)) {
            // images are forwarded as their NanoVG handle
            if (arg.getDescriptor().equals(ODIN_IMAGE)) {
                // ALOAD 0 and then the image argument feed the private getImage through
                // INVOKESPECIAL, which leaves an int on the stack.
                out.add(new VarInsnNode(Opcodes.ALOAD, 0));
                out.add(new VarInsnNode(Opcodes.ALOAD, slot));
                out.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, odin, "getImage",
                        "(" + ODIN_IMAGE + ")I"));
                forwarded.append('I');
            } else {
                out.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                // Odin and Kotlin types are passed on as Object
                var foreign = arg.getSort() == Type.OBJECT
                        && (arg.getInternalName().startsWith("com/odtheking/")
                        || arg.getInternalName().startsWith("kotlin/"));
                // Example: arguments (J, an ODIN_IMAGE, F) load from slots 1, 3 and 4 and give the
                // forwarded descriptor (JIF) followed by the return type.
                forwarded.append(foreign ? "Ljava/lang/Object;" : arg.getDescriptor());
            }
            slot += arg.getSize();
        }
        out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ODIN_VULKAN, method.name,
                forwarded.append(')').append(returnType.getDescriptor()).toString()));
        out.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
        return out;
    }

    /**
     * Convenience for short bodies: collects the given nodes into one list before guarding them.
     */
    private static InsnList vulkanReturn(AbstractInsnNode... body) {
        var list = new InsnList();
        for (var n : body) list.add(n);
        return vulkanReturn(list);
    }

    /**
     * The body must end in its own return or jump if the original code is to be skipped; if it
     * runs off its end, execution continues into the original body after proceed. Callers insert
     * the result at the start of the method, so the test runs first.
     */
    private static InsnList vulkanReturn(InsnList body) {
        // runs body when the Vulkan backend is active, otherwise falls through to the original code
        var out = new InsnList();
        var proceed = new LabelNode();
        out.add(new FieldInsnNode(Opcodes.GETSTATIC,
                "org/melmevik/polydium/vulkan/VulkanActive", "active", "Z"));
        out.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        out.add(body);
        out.add(proceed);
        return out;
    }

    /** Name of the mixin a merged method came from, or "" when it isn't merged. */
    private static String mergedFrom(MethodNode method) {
        // Both the visible and the invisible annotation lists are searched, and either of them may
        // be null.
        for (var visibility : Arrays.asList(
                method.visibleAnnotations, method.invisibleAnnotations)) {
            if (visibility == null) continue;
            for (var annotation : visibility) {
                if (!annotation.desc.equals(
                        "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) continue;
                // ASM stores annotation values as alternating name and value entries, so the loop
                // steps by two. Example: values [mixin, a.b.MixinX, priority, 1000] return
                // a.b.MixinX.
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals("mixin")) {
                        return (String) annotation.values.get(i + 1);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Replacement bodies for targets under /universal/render/, keyed by name and package-relative
     * descriptor; null leaves a method as it is. Every body ends in its own return, as the guard
     * in postApply requires.
     */
    private static InsnList universalCraftVulkan(String owner, MethodNode method) {
        String prefix = owner.substring(0, owner.lastIndexOf('/') + 1);
        InsnList out = new InsnList();
        String signature = method.name + method.desc.replace(prefix, "");
        switch (signature) {
            case "isZZeroToOne()Z" -> {
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "isZZeroToOne", "()Z"));
                out.add(new InsnNode(Opcodes.IRETURN));
            }
            case "maxTextureSize(LUGpuFormat;)I" -> {
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "maxTextureSize", "()I"));
                out.add(new InsnNode(Opcodes.IRETURN));
            }
            case "createGlTexture(Ljava/lang/String;LUGpuTexture$Usage;LUGpuFormatImpl;III)LUGpuTextureImpl;" -> {
                // Loads the instance, the name, the usage and the format impl, then the format
                // impl again to derive a TextureFormat from its internal format, then the three
                // ints in slots 4 to 6. All of these go to the target's own createB3DTexture
                // through INVOKESPECIAL.
                out.add(new VarInsnNode(Opcodes.ALOAD, 0));
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new VarInsnNode(Opcodes.ALOAD, 2));
                out.add(new VarInsnNode(Opcodes.ALOAD, 3));
                out.add(new VarInsnNode(Opcodes.ALOAD, 3));
                out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, prefix + "UGpuFormatImpl",
                        "getInternalFormat", "()I"));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "textureFormat", "(I)Lcom/mojang/blaze3d/textures/TextureFormat;"));
                out.add(new VarInsnNode(Opcodes.ILOAD, 4));
                out.add(new VarInsnNode(Opcodes.ILOAD, 5));
                out.add(new VarInsnNode(Opcodes.ILOAD, 6));
                out.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, "createB3DTexture",
                        "(Ljava/lang/String;L" + prefix + "UGpuTexture$Usage;L" + prefix
                                + "UGpuFormatImpl;Lcom/mojang/blaze3d/textures/TextureFormat;III)L"
                                + prefix + "UGpuTextureImpl;"));
                out.add(new InsnNode(Opcodes.ARETURN));
            }
            case "clearColor(LUGpuTexture;LURenderPassDescriptor$RenderArea;LURenderPassDescriptor$ClearColor;)V" -> {
                // The texture in slot 1 is unwrapped through getMc, the render area in slot 2 is
                // not used, and the four channels come from the clear colour in slot 3.
                out.add(ucMc(prefix, "UGpuTextureImpl", 1, MC_TEXTURE));
                for (var channel : new String[]{"getRed", "getGreen", "getBlue", "getAlpha"}) {
                    out.add(new VarInsnNode(Opcodes.ALOAD, 3));
                    out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                            prefix + "URenderPassDescriptor$ClearColor", channel, "()F"));
                }
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "clearColor", "(" + MC_TEXTURE + "FFFF)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            case "clearDepth(LUGpuTexture;LURenderPassDescriptor$RenderArea;D)V" -> {
                out.add(ucMc(prefix, "UGpuTextureImpl", 1, MC_TEXTURE));
                // DLOAD 3 reads the double depth that follows the instance, the texture and the
                // render area.
                out.add(new VarInsnNode(Opcodes.DLOAD, 3));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "clearDepth", "(" + MC_TEXTURE + "D)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            case "copyBufferToTexture(LUGpuBufferSlice;IIIILUGpuTexture;IIIIII)V" -> {
                // The buffer slice in slot 1 is read three times, for its buffer, offset and size.
                // The four ints, the unwrapped texture from slot 6 and the six trailing ints
                // follow.
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, prefix + "UGpuBufferSlice",
                        "getBuffer", "()L" + prefix + "UGpuBuffer;"));
                out.add(new TypeInsnNode(Opcodes.CHECKCAST, prefix + "UGpuBufferImpl"));
                out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, prefix + "UGpuBufferImpl",
                        "getMc", "()Lcom/mojang/blaze3d/buffers/GpuBuffer;"));
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, prefix + "UGpuBufferSlice",
                        "getOffset", "()J"));
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, prefix + "UGpuBufferSlice",
                        "getSize", "()J"));
                for (int i = 2; i <= 5; i++) {
                    out.add(new VarInsnNode(Opcodes.ILOAD, i));
                }
                out.add(ucMc(prefix, "UGpuTextureImpl", 6, MC_TEXTURE));
                for (int i = 7; i <= 12; i++) {
                    out.add(new VarInsnNode(Opcodes.ILOAD, i));
                }
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "copyBufferToTexture", "(Lcom/mojang/blaze3d/buffers/GpuBuffer;JJIIII"
                                + MC_TEXTURE + "IIIIII)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            case "glFenceSync(II)Ljava/lang/Long;" -> {
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "fenceCreate", "()Ljava/lang/Long;"));
                out.add(new InsnNode(Opcodes.ARETURN));
            }
            case "glClientWaitSync(JIJ)I" -> {
                // LLOAD 0 and LLOAD 3 fit a static method: the sync long sits in slots 0 and 1,
                // the int in 2 and the timeout long in 3 and 4.
                out.add(new VarInsnNode(Opcodes.LLOAD, 0));
                out.add(new VarInsnNode(Opcodes.LLOAD, 3));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "fenceWait", "(JJ)I"));
                out.add(new InsnNode(Opcodes.IRETURN));
            }
            case "glDeleteSync(J)V" -> {
                out.add(new VarInsnNode(Opcodes.LLOAD, 0));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, UC_VULKAN,
                        "fenceDelete", "(J)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            // Any other method keeps its original body.
            default -> { return null; }
        }
        return out;
    }

    // Loads the argument in the given slot as its Minecraft object through the impl's getMc().
    private static InsnList ucMc(String prefix, String impl, int slot, String mcType) {
        var out = new InsnList();
        out.add(new VarInsnNode(Opcodes.ALOAD, slot));
        // The cast requires the argument to be the named impl class; any other implementation
        // throws ClassCastException here.
        out.add(new TypeInsnNode(Opcodes.CHECKCAST, prefix + impl));
        out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, prefix + impl, "getMc", "()" + mcType));
        return out;
    }

    /**
     * Replacement bodies keyed by simple class name and full method signature; null leaves a
     * method as it is. Every body ends in its own return.
     */
    private static InsnList essentialVulkan(String owner, MethodNode method) {
        InsnList out = new InsnList();
        // The key is the simple class name, a dot, the method name and the full descriptor, as in
        // GpuTextureImpl.clearDepth(F)V. Mangled names such as clearColor-EIFkdBU are matched
        // exactly as they stand.
        switch (owner.substring(owner.lastIndexOf('/') + 1) + "." + method.name + method.desc) {
            case "MinecraftWindowedTextureProviderKt.makeUploadBackend()" + "Lgg/essential/gui/screenshot/providers/UploadBackend;" -> {
                // Returns a new backend built with its no-argument constructor, in place of
                // whatever the original method chose.
                var backend = "gg/essential/gui/screenshot/providers/NotAsyncUploadBackend";
                out.add(new TypeInsnNode(Opcodes.NEW, backend));
                out.add(new InsnNode(Opcodes.DUP));
                out.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, backend, "<init>", "()V"));
                out.add(new InsnNode(Opcodes.ARETURN));
            }
            case "PixelBufferTexture.upload(Lgg/essential/gui/screenshot/downsampling/PixelBuffer;)V" -> {
                out.add(new VarInsnNode(Opcodes.ALOAD, 0));
                out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner,
                        "getGlTexture", "()" + MC_TEXTURE));
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                        "gg/essential/gui/screenshot/downsampling/PixelBuffer",
                        "prepareDirectBuffer", "()Ljava/nio/ByteBuffer;", true));
                for (var size : new String[]{"getImageWidth", "getImageHeight"}) {
                    out.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    out.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, owner, size, "()I"));
                }
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN, "upload",
                        "(" + MC_TEXTURE + "Ljava/nio/ByteBuffer;II)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            case "GpuTextureImpl.clearColor-EIFkdBU(I)V" -> {
                out.add(essentialB3d());
                // The int colour in slot 1 is split into four bytes through the colour class's
                // static channel getters before the call.
                for (var channel : new String[]{"getR", "getG", "getB", "getA"}) {
                    out.add(new VarInsnNode(Opcodes.ILOAD, 1));
                    out.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "gg/essential/model/util/Color", channel + "-w2LRezQ", "(I)B"));
                }
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN,
                        "clearColor", "(" + MC_TEXTURE + "BBBB)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            case "GpuTextureImpl.clearDepth(F)V" -> {
                out.add(essentialB3d());
                out.add(new VarInsnNode(Opcodes.FLOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN,
                        "clearDepth", "(" + MC_TEXTURE + "F)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            case "GpuTextureImpl.copyFrom(Ljava/lang/Iterable;)V" -> {
                out.add(essentialB3d());
                out.add(new VarInsnNode(Opcodes.ALOAD, 1));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN,
                        "copyFrom", "(" + MC_TEXTURE + "Ljava/lang/Iterable;)V"));
                out.add(new InsnNode(Opcodes.RETURN));
            }
            case "GpuTextureImpl.readPixelColors(IIII)Lgg/essential/util/image/bitmap/Bitmap;" -> {
                var bitmap = owner + "$ByteBufferBitmap";
                // Stack trace: the new bitmap twice, the width from slot 3, the height from slot
                // 4, then the texture and the four ints for readPixelColors. Its ByteBuffer result
                // completes the (IILjava/nio/ByteBuffer;)V constructor call, leaving one bitmap
                // for ARETURN.
                out.add(new TypeInsnNode(Opcodes.NEW, bitmap));
                out.add(new InsnNode(Opcodes.DUP));
                out.add(new VarInsnNode(Opcodes.ILOAD, 3));
                out.add(new VarInsnNode(Opcodes.ILOAD, 4));
                out.add(essentialB3d());
                for (int i = 1; i <= 4; i++) out.add(new VarInsnNode(Opcodes.ILOAD, i));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN, "readPixelColors",
                        "(" + MC_TEXTURE + "IIII)Ljava/nio/ByteBuffer;"));
                out.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, bitmap,
                        "<init>", "(IILjava/nio/ByteBuffer;)V"));
                out.add(new InsnNode(Opcodes.ARETURN));
            }
            case "GpuTextureImpl.readPixelDepths(IIII)Ljava/nio/FloatBuffer;" -> {
                out.add(essentialB3d());
                for (int i = 1; i <= 4; i++) out.add(new VarInsnNode(Opcodes.ILOAD, i));
                out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ESSENTIAL_VULKAN, "readPixelDepths",
                        "(" + MC_TEXTURE + "IIII)Ljava/nio/FloatBuffer;"));
                out.add(new InsnNode(Opcodes.ARETURN));
            }
            default -> { return null; }
        }
        return out;
    }

    private static InsnList essentialB3d() {
        // pushes this texture's Minecraft GpuTexture through UniversalCraft's platform adapter
        var out = new InsnList();
        out.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "gg/essential/universal/UGraphics",
                "getPlatformAdapter", "()Lgg/essential/universal/render/UGpuPlatformAdapter;"));
        // Slot 0 must hold the instance, which implements the GpuTexture interface whose getUc
        // supplies the argument for texture().
        out.add(new VarInsnNode(Opcodes.ALOAD, 0));
        out.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "gg/essential/util/image/GpuTexture",
                "getUc", "()Lgg/essential/universal/render/UGpuTexture;", true));
        out.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                "gg/essential/universal/render/UGpuPlatformAdapter",
                "texture", "(Lgg/essential/universal/render/UGpuTexture;)" + MC_TEXTURE, true));
        return out;
    }

    /** Replaces {@code new WeakReference(arg1)} with a shared reference from TransitionRefShare. */
    private static void shareTransitionRef(MethodNode method) {
        // Matches NEW WeakReference, DUP, ALOAD 1 and then the one-argument constructor; any other
        // shape, or a load from another slot, is left unchanged.
        for (var insn : method.instructions.toArray()) {
            if (!(insn instanceof TypeInsnNode
                    && insn.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) insn).desc.equals("java/lang/ref/WeakReference"))) continue;
            var dup = insn.getNext();
            var load = dup == null ? null : dup.getNext();
            var init = load == null ? null : load.getNext();
            if (dup == null || dup.getOpcode() != Opcodes.DUP
                    || !(load instanceof VarInsnNode) || ((VarInsnNode) load).getOpcode() != Opcodes.ALOAD
                    || ((VarInsnNode) load).var != 1
                    || !(init instanceof MethodInsnNode) || init.getOpcode() != Opcodes.INVOKESPECIAL
                    || !((MethodInsnNode) init).owner.equals("java/lang/ref/WeakReference")
                    || !((MethodInsnNode) init).name.equals("<init>")
                    || !((MethodInsnNode) init).desc.equals("(Ljava/lang/Object;)V")) continue;
            // Removing NEW and DUP and turning the constructor into a static of(Object) keeps the
            // stack balanced. Before, the DUP copy and the argument were consumed and one
            // reference remained; now the argument is consumed and of returns the reference.
            method.instructions.remove(insn);
            method.instructions.remove(dup);
            method.instructions.set(init, new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "org/melmevik/polydium/client/perf/TransitionRefShare", "of",
                    "(Ljava/lang/Object;)Ljava/lang/ref/WeakReference;", false));
        }
    }

    /** Takes ETFSubmitData from the pool when one is available, otherwise allocates and registers a new one. */
    private static void poolEtfSubmitData(MethodNode method) {
        for (var insn : method.instructions.toArray()) {
            if (!(insn instanceof TypeInsnNode
                    && insn.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) insn).desc.equals(ETF_SUBMIT_DATA))) continue;
            // Only the no-argument constructor directly after NEW and DUP matches.
            var dup = insn.getNext();
            var init = dup == null ? null : dup.getNext();
            if (dup == null || dup.getOpcode() != Opcodes.DUP
                    || !(init instanceof MethodInsnNode) || init.getOpcode() != Opcodes.INVOKESPECIAL
                    || !((MethodInsnNode) init).owner.equals(ETF_SUBMIT_DATA)
                    || !((MethodInsnNode) init).name.equals("<init>")
                    || !((MethodInsnNode) init).desc.equals("()V")) continue;
            var reuse = new LabelNode();
            var join = new LabelNode();
            // Stack trace: acquire pushes a candidate, DUP copies it, and IFNONNULL jumps with one
            // copy left when it is not null. On null the copy is popped and the original NEW, DUP
            // and constructor run.
            var pull = new InsnList();
            pull.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ETF_SUBMIT_DATA_POOL,
                    "acquire", "()Ljava/lang/Object;"));
            pull.add(new InsnNode(Opcodes.DUP));
            pull.add(new JumpInsnNode(Opcodes.IFNONNULL, reuse));
            pull.add(new InsnNode(Opcodes.POP));
            method.instructions.insertBefore(insn, pull);
            // After construction, the new object is duplicated and passed to created, then the
            // code jumps to join. The reuse path casts the pooled Object to the data type, so both
            // paths reach join holding one instance of that type.
            var alloc = new InsnList();
            alloc.add(new InsnNode(Opcodes.DUP));
            alloc.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ETF_SUBMIT_DATA_POOL,
                    "created", "(Ljava/lang/Object;)V"));
            alloc.add(new JumpInsnNode(Opcodes.GOTO, join));
            alloc.add(reuse);
            alloc.add(new TypeInsnNode(Opcodes.CHECKCAST, ETF_SUBMIT_DATA));
            alloc.add(join);
            method.instructions.insert(init, alloc);
        }
    }

    /**
     * Replaces cancellable CallbackInfo allocations with pooled instances when
     * the stored local is checked with isCancelled exactly once, releasing it there.
     */
    private static void poolCancellableCallbacks(MethodNode method) {
        for (var alloc : method.instructions.toArray()) {
            if (!(alloc instanceof TypeInsnNode && alloc.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) alloc).desc.equals(CALLBACK_INFO))) continue;
            var dup = alloc.getNext();
            // Looks at the five nodes after NEW and requires DUP, a String constant, ICONST_1 for
            // the cancellable flag, the (String, boolean) constructor and an ASTORE.
            var id = dup.getNext();
            var flag = id.getNext();
            var init = flag.getNext();
            var store = init.getNext();
            if (dup.getOpcode() != Opcodes.DUP
                    || !(id instanceof LdcInsnNode && ((LdcInsnNode) id).cst instanceof String)
                    || flag.getOpcode() != Opcodes.ICONST_1
                    || !(init instanceof MethodInsnNode && ((MethodInsnNode) init).name.equals("<init>")
                    && ((MethodInsnNode) init).desc.equals("(Ljava/lang/String;Z)V"))
                    || !(store instanceof VarInsnNode && store.getOpcode() == Opcodes.ASTORE)) continue;
            // The whole method is searched for isCancelled calls made directly on an ALOAD of this
            // slot. Other uses of the local, such as passing it to a handler, are not counted.
            int slot = ((VarInsnNode) store).var;
            MethodInsnNode checked = null;
            int checks = 0;
            for (var insn : method.instructions) {
                if (insn instanceof MethodInsnNode && insn.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && ((MethodInsnNode) insn).name.equals("isCancelled")
                        && insn.getPrevious() instanceof VarInsnNode
                        && insn.getPrevious().getOpcode() == Opcodes.ALOAD && ((VarInsnNode) insn.getPrevious()).var == slot) {
                    checked = (MethodInsnNode) insn;
                    checks++;
                }
            }
            // With zero checks, or with several, the allocation stays as it is.
            if (checks != 1) continue;
            // Dropping NEW, DUP and ICONST_1 leaves the id constant on the stack for
            // acquire(String), and the ASTORE now stores the pooled instance.
            method.instructions.remove(alloc);
            method.instructions.remove(dup);
            method.instructions.remove(flag);
            method.instructions.set(init, new MethodInsnNode(Opcodes.INVOKESTATIC, CALLBACK_INFO_POOL, "acquire",
                    "(Ljava/lang/String;)Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;"));
            // release takes the instance and returns a boolean in place of isCancelled, so the
            // branch that follows still works.
            method.instructions.set(checked, new MethodInsnNode(Opcodes.INVOKESTATIC, CALLBACK_INFO_POOL, "release",
                    "(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)Z"));
        }
    }

    /**
     * {@code (x & mask) == 1} with a shifted single-bit mask is only true for bit 0;
     * rewrites it to {@code (x & mask) != 0}.
     */
    private static void fixBitMaskEqualsOne(MethodNode method) {
        // First pass: any local stored right after an ISHL counts as a mask.
        Set<Integer> masks = new HashSet<>();
        for (var insn : method.instructions) {
            if (insn.getOpcode() == Opcodes.ISHL && insn.getNext() instanceof VarInsnNode store
                    && store.getOpcode() == Opcodes.ISTORE) {
                masks.add(store.var);
            }
        }
        // The second pass looks for ILOAD mask, IAND, ICONST_1, IF_ICMPNE. Dropping the constant
        // and turning the compare into IFEQ makes the branch taken when the masked value is 0.
        // Example: mask 1 << 3 = 8 and x = 8 give 8; the old test 8 != 1 jumped, while the new
        // test 8 == 0 does not.
        for (var insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn.getOpcode() == Opcodes.IAND && insn.getPrevious() instanceof VarInsnNode mask
                    && mask.getOpcode() == Opcodes.ILOAD && masks.contains(mask.var)) {
                var one = insn.getNext();
                if (one != null && one.getOpcode() == Opcodes.ICONST_1 && one.getNext() instanceof JumpInsnNode jump
                        && jump.getOpcode() == Opcodes.IF_ICMPNE) {
                    method.instructions.remove(one);
                    jump.setOpcode(Opcodes.IFEQ);
                }
            }
        }
    }

    /** Caches lambdas that capture only {@code this} in a synthetic field instead of recreating them per call. */
    private static void cacheThisLambdas(ClassNode owner, MethodNode method) {
        // Only lambdas whose single captured value has the owner's type qualify, and the bootstrap
        // must be LambdaMetafactory.metafactory.
        Type self = Type.getObjectType(owner.name);
        int index = 0;
        for (var insn : method.instructions.toArray()) {
            if (insn instanceof InvokeDynamicInsnNode indy
                    && indy.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                    && indy.bsm.getName().equals("metafactory")
                    && Arrays.equals(Type.getArgumentTypes(indy.desc), new Type[]{self})) {
                // Fields are numbered within each call, so the first match in renderModel gets
                // polydium$lambda$renderModel$0.
                String field = "polydium$lambda$" + method.name + "$" + index++;
                String type = Type.getReturnType(indy.desc).getDescriptor();
                // Private synthetic field typed as the functional interface that the call site
                // returns.
                owner.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, field, type, null, null));
                var have = new LabelNode();
                var done = new LabelNode();
                var cached = new InsnList();
                // stack: this
                cached.add(new InsnNode(Opcodes.DUP));
                cached.add(new FieldInsnNode(Opcodes.GETFIELD, owner.name, field, type));
                cached.add(new InsnNode(Opcodes.DUP));
                cached.add(new JumpInsnNode(Opcodes.IFNONNULL, have));
                cached.add(new InsnNode(Opcodes.POP));
                cached.add(new InsnNode(Opcodes.DUP));
                cached.add(new InvokeDynamicInsnNode(indy.name, indy.desc, indy.bsm, indy.bsmArgs));
                cached.add(new InsnNode(Opcodes.DUP_X1));
                cached.add(new FieldInsnNode(Opcodes.PUTFIELD, owner.name, field, type));
                cached.add(new JumpInsnNode(Opcodes.GOTO, done));
                cached.add(have);
                // On the cached path SWAP and POP drop this, so both paths leave only the lambda
                // on the stack.
                cached.add(new InsnNode(Opcodes.SWAP));
                cached.add(new InsnNode(Opcodes.POP));
                cached.add(done);
                method.instructions.insertBefore(indy, cached);
                // The original call site is removed after the cached sequence has been inserted in
                // front of it.
                method.instructions.remove(indy);
            }
        }
    }

    /** Routes Particle Core's allOf join and group iteration through ParticleTickOverlap. */
    private static void deferParticleCoreJoin(MethodNode method) {
        // Both calls must occur exactly once; otherwise the method is left as it is and no task
        // tracking is added.
        MethodInsnNode allOf = null;
        MethodInsnNode iterator = null;
        int allOfs = 0;
        int iterators = 0;
        for (var insn : method.instructions) {
            if (insn instanceof MethodInsnNode call) {
                if (call.getOpcode() == Opcodes.INVOKESTATIC
                        && call.owner.equals("java/util/concurrent/CompletableFuture")
                        && call.name.equals("allOf")) {
                    allOf = call;
                    allOfs++;
                    continue;
                }
                if (call.getOpcode() == Opcodes.INVOKEINTERFACE && call.owner.equals("java/util/List")
                        && call.name.equals("iterator") && call.desc.equals("()Ljava/util/Iterator;")) {
                    iterator = call;
                    iterators++;
                }
            }
        }
        if (allOfs == 1 && iterators == 1) {
            String overlap = "org/melmevik/polydium/client/perf/ParticleTickOverlap";
            // ALOAD 0 adds slot 0 as an extra last argument, so each static replacement gets the
            // original operands plus that object.
            method.instructions.insertBefore(allOf, new VarInsnNode(Opcodes.ALOAD, 0));
            method.instructions.set(allOf, new MethodInsnNode(Opcodes.INVOKESTATIC, overlap, "allOf",
                    "([Ljava/util/concurrent/CompletableFuture;Ljava/lang/Object;)Ljava/util/concurrent/CompletableFuture;",
                    false));
            method.instructions.insertBefore(iterator, new VarInsnNode(Opcodes.ALOAD, 0));
            method.instructions.set(iterator, new MethodInsnNode(Opcodes.INVOKESTATIC, overlap, "iterator",
                    "(Ljava/util/List;Ljava/lang/Object;)Ljava/util/Iterator;", false));
            // Tracking is added only on this path, where both calls were found.
            trackParticleCoreTasks(method);
        }
    }

    /**
     * Routes Particle Core's supplyAsync through ParticleTickOverlap, joins
     * launched tasks on entry and waits for workers in Exception handlers.
     */
    private static void trackParticleCoreTasks(MethodNode method) {
        String overlap = "org/melmevik/polydium/client/perf/ParticleTickOverlap";
        boolean tracked = false;
        for (var insn : method.instructions) {
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC
                    && call.owner.equals("java/util/concurrent/CompletableFuture")
                    && call.name.equals("supplyAsync")
                    && call.desc.equals("(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;")) {
                // Only the owner changes, so the overlap class must declare a static supplyAsync
                // with the same descriptor. A second pass over the same method finds no
                // CompletableFuture call left and returns without adding another join.
                call.owner = overlap;
                tracked = true;
            }
        }
        if (!tracked) return;
        // joinLaunched runs first on every entry to the method.
        method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, overlap, "joinLaunched", "()V", false));
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            // Only handlers declared for Exception get the wait; finally blocks and handlers for
            // other types do not.
            if (!"java/lang/Exception".equals(block.type)) continue;
            // skip the handler's labels, line numbers and frames
            AbstractInsnNode at = block.handler;
            while (at.getNext() != null && at.getNext().getOpcode() < 0) at = at.getNext();
            // Inserted after the handler's label, line and frame nodes. The static call takes
            // nothing from the stack, so the caught exception stays on top.
            method.instructions.insert(at, new MethodInsnNode(Opcodes.INVOKESTATIC, overlap, "awaitWorkers", "()V", false));
        }
    }

    /** Passes both group size checks of Particle Core's async tick through ParticleTickOverlap.asyncSize. */
    private static void lowerParticleCoreAsyncThreshold(MethodNode method) {
        // Collects, in code order, each int size() call that is followed by I2F and whose receiver
        // comes from Map$Entry.getValue called on a local.
        var sites = new ArrayList<MethodInsnNode>();
        var keySources = new ArrayList<VarInsnNode>();
        for (var insn : method.instructions) {
            if (!((insn instanceof MethodInsnNode))) continue;
            var size = (MethodInsnNode) insn;
            if (!size.desc.equals("()I")
                    || !(size.getNext() != null
                    && size.getNext().getOpcode() == Opcodes.I2F)) continue;
            // entry.getValue().size(), optionally with a cast in between
            var getValueCall = size.getPrevious();
            // A CHECKCAST between getValue and size is stepped over.
            if (getValueCall != null && getValueCall.getOpcode() == Opcodes.CHECKCAST) getValueCall = getValueCall.getPrevious();
            if (!((getValueCall instanceof MethodInsnNode) && ((MethodInsnNode) getValueCall).owner.equals("java/util/Map$Entry")
                    && ((MethodInsnNode) getValueCall).name.equals("getValue")
                    && ((MethodInsnNode) getValueCall).getPrevious() instanceof VarInsnNode
                    && ((MethodInsnNode) getValueCall).getPrevious().getOpcode() == Opcodes.ALOAD)) continue;
            sites.add(size);
            keySources.add((VarInsnNode) ((MethodInsnNode) getValueCall).getPrevious());
        }
        // Exactly two sites are required; any other count only logs a warning and changes nothing.
        if (sites.size() != 2) {
            LoggerFactory.getLogger("polydium/perf").warn(
                    "Particle Core's async tick has {} group size checks instead of 2,"
                            + " leaving its async threshold as is", sites.size());
            return;
        }
        for (int i = 0; i < 2; i++) {
            var code = new InsnList();
            // Inserted right after size(): the entry local is loaded, and asyncSize(int, Entry)
            // replaces the size before I2F. Example: a group of 40 becomes asyncSize(40, entry),
            // and that result is what gets converted to float.
            code.add(new VarInsnNode(Opcodes.ALOAD, keySources.get(i).var));
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/melmevik/polydium/client/perf/ParticleTickOverlap",
                    "asyncSize", "(ILjava/util/Map$Entry;)I", false));
            method.instructions.insert(sites.get(i), code);
        }
    }

    /** Replaces the {@code true} flag of the first chunk-load call with {@code !PolydiumToggles.chunkLoadDirtyOnce}. */
    private static void chunkLoadDirtyOnce(ClassNode owner, MethodNode method) {
        // Remembers the ICONST_1 before the first owner call shaped (II...Z)V, and patches it only
        // once a later owner call shaped (L...II)V is found; if none follows, nothing changes.
        InsnNode flag = null;
        for (var insn : method.instructions) {
            if (!(insn instanceof MethodInsnNode call && call.owner.equals(owner.name))) continue;
            if (flag == null && call.desc.startsWith("(II") && call.desc.endsWith(";Z)V")
                    && call.getPrevious() instanceof InsnNode prev && prev.getOpcode() == Opcodes.ICONST_1) {
                flag = prev;
                continue;
            }
            if (flag != null && call.desc.startsWith("(L") && call.desc.endsWith(";II)V")) {
                var toggle = new InsnList();
                toggle.add(new FieldInsnNode(Opcodes.GETSTATIC,
                        "org/melmevik/polydium/client/PolydiumToggles", "chunkLoadDirtyOnce", "Z"));
                // XOR with 1 negates the toggle: true (1) gives 0, and false (0) gives 1.
                toggle.add(new InsnNode(Opcodes.ICONST_1));
                toggle.add(new InsnNode(Opcodes.IXOR));
                method.instructions.insert(flag, toggle);
                // The toggle code is inserted after the flag before the flag is removed, so it
                // takes the flag's place in the list.
                method.instructions.remove(flag);
                // Only the first matching flag is replaced.
                return;
            }
        }
    }

    /**
     * Skips Sodium Extra's expanded cylindrical traversal handler unless the
     * relevant search distance is an expanded cylindrical cull distance.
     */
    public static void gateExpandedCylindricalTraversal(ClassNode owner, MethodNode method) {
        // Every matching handler call in the method gets its own gate; calls of any other shape
        // are skipped.
        String fog = "me/flashyreese/mods/sodiumextra/client/fog/FogDistanceHelper";
        for (var insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode handler && handler.owner.equals(owner.name)
                    && handler.name.endsWith("allowExpandedCylindricalVerticalTraversal")
                    && handler.desc.equals("(Lorg/spongepowered/asm/mixin/injection/invoke/arg/Args;)V"))) continue;
            // the Args.of(...) call that packs the arguments
            AbstractInsnNode pack = handler.getPrevious();
            while (pack instanceof InsnNode || pack instanceof VarInsnNode) pack = pack.getPrevious();
            // Walking back over plain and local-load instructions must end at a static call named
            // of; otherwise the site is skipped.
            if (!(pack instanceof MethodInsnNode of && of.getOpcode() == Opcodes.INVOKESTATIC && of.name.equals("of")))
                continue;
            // Walking forward skips plain instructions and calls on the owner of of, which unpack
            // the arguments, and must reach visitNeighbors.
            AbstractInsnNode next = handler.getNext();
            while (next instanceof InsnNode || next instanceof MethodInsnNode call && call.owner.equals(of.owner)) {
                next = next.getNext();
            }
            // visitNeighbors must take the same parameter types as of, because the skip path
            // leaves the values pushed for of on the stack and hands them straight to
            // visitNeighbors.
            if (!(next instanceof MethodInsnNode neighbors && neighbors.name.equals("visitNeighbors")
                    && Arrays.equals(Type.getArgumentTypes(neighbors.desc), Type.getArgumentTypes(of.desc)))) continue;
            var plain = new LabelNode();
            var gate = new InsnList();
            // A static handler call requires a static method whose third parameter is a float.
            // FLOAD 2 reads it, which assumes the first two parameters take one slot each.
            if (handler.getOpcode() == Opcodes.INVOKESTATIC) {
                Type[] params = Type.getArgumentTypes(method.desc);
                if ((method.access & Opcodes.ACC_STATIC) == 0 || params.length < 3
                        || !params[2].equals(Type.FLOAT_TYPE)) continue;
                gate.add(new VarInsnNode(Opcodes.FLOAD, 2));
                gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC, fog, "isExpandedCylindricalCullDistance", "(F)Z", false));
                gate.add(new JumpInsnNode(Opcodes.IFEQ, plain));
            } else {
                String[] distances = {"searchDistanceRegular", "searchDistanceLocal"};
                // Instance methods need both float fields on the owner. The handler runs if either
                // distance qualifies; otherwise control jumps past it.
                if ((method.access & Opcodes.ACC_STATIC) != 0 || !Arrays.stream(distances)
                        .allMatch(distance -> owner.fields.stream()
                                .anyMatch(field -> field.name.equals(distance) && field.desc.equals("F")))) continue;
                var run = new LabelNode();
                for (String name : distances) {
                    gate.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    gate.add(new FieldInsnNode(Opcodes.GETFIELD, owner.name, name, "F"));
                    gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC, fog, "isExpandedCylindricalCullDistance", "(F)Z",
                            false));
                    gate.add(new JumpInsnNode(Opcodes.IFNE, run));
                }
                gate.add(new JumpInsnNode(Opcodes.GOTO, plain));
                gate.add(run);
            }
            // The gate goes before of, after the argument pushes, and plain goes just before
            // visitNeighbors, so the skip path runs only visitNeighbors.
            method.instructions.insertBefore(of, gate);
            method.instructions.insertBefore(neighbors, plain);
        }
    }

    /** Lets ClientLightBudget limit how many light tasks are taken per propagation on the client. */
    private static void budgetLightTasks(ClassNode owner, MethodNode method) {
        // Without a boolean isClientSide field, the method is left unchanged.
        if (owner.fields.stream().noneMatch(field -> field.name.equals("isClientSide") && field.desc.equals("Z"))) {
            return;
        }
        String budget = "org/melmevik/polydium/client/perf/ClientLightBudget";
        var begin = new InsnList();
        begin.add(new VarInsnNode(Opcodes.ALOAD, 0));
        begin.add(new FieldInsnNode(Opcodes.GETFIELD, owner.name, "isClientSide", "Z"));
        begin.add(new MethodInsnNode(Opcodes.INVOKESTATIC, budget, "begin", "(Z)V"));
        // begin receives the side flag at method entry, before any task is taken.
        method.instructions.insert(begin);
        for (var insn : method.instructions.toArray()) {
            if (insn instanceof MethodInsnNode call && call.name.equals("removeFirstTask")
                    && (call.owner.endsWith("$SimpleLightQueue") || call.owner.endsWith("$LightQueue"))) {
                // over budget: drop the queue and yield null instead of a task
                var take = new LabelNode();
                var done = new LabelNode();
                var gate = new InsnList();
                // takeNext decides for each call. A true result jumps to take, and the original
                // call runs; a false result pops the queue receiver and pushes null, which assumes
                // removeFirstTask takes no arguments besides its receiver.
                gate.add(new VarInsnNode(Opcodes.ALOAD, 0));
                gate.add(new FieldInsnNode(Opcodes.GETFIELD, owner.name, "isClientSide", "Z"));
                gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC, budget, "takeNext", "(Z)Z"));
                gate.add(new JumpInsnNode(Opcodes.IFNE, take));
                gate.add(new InsnNode(Opcodes.POP));
                gate.add(new InsnNode(Opcodes.ACONST_NULL));
                gate.add(new JumpInsnNode(Opcodes.GOTO, done));
                gate.add(take);
                method.instructions.insertBefore(call, gate);
                // done sits after the call, so both paths leave one reference on the stack.
                method.instructions.insert(call, done);
            }
        }
    }

    /** Replaces the scanning removal with a set removal that queues the source only when it was present. */
    private static void setRemoveLightSource(MethodNode input) {
        // Takes the first Set field read and the first List field read; an equals call somewhere
        // in the body must also be present.
        FieldInsnNode lightSources = null, queuedForRemoval = null;
        boolean callsEquals = false;
        for (var insn : input.instructions) {
            if (insn instanceof FieldInsnNode
                    && insn.getOpcode() == Opcodes.GETFIELD) {
                if (((FieldInsnNode) insn).desc.equals("Ljava/util/Set;")
                        && lightSources == null) lightSources = (FieldInsnNode) insn;
                else if (((FieldInsnNode) insn).desc.equals("Ljava/util/List;")
                        && queuedForRemoval == null) queuedForRemoval = (FieldInsnNode) insn;
            } else if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("equals")) callsEquals = true;
        }
        // If any of the three is missing, the method keeps its original body.
        if (lightSources == null || queuedForRemoval == null || !callsEquals) return;
        var drop = new LabelNode();
        // New body: call remove on the set with the argument in slot 1, and only when it returns
        // true add that argument to the list, discarding add's result; then return.
        var code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new FieldInsnNode(Opcodes.GETFIELD, lightSources.owner,
                lightSources.name, lightSources.desc));
        code.add(new VarInsnNode(Opcodes.ALOAD, 1));
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Set",
                "remove", "(Ljava/lang/Object;)Z", true));
        code.add(new JumpInsnNode(Opcodes.IFEQ, drop));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new FieldInsnNode(Opcodes.GETFIELD, queuedForRemoval.owner,
                queuedForRemoval.name, queuedForRemoval.desc));
        code.add(new VarInsnNode(Opcodes.ALOAD, 1));
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "add",
                "(Ljava/lang/Object;)Z", true));
        code.add(new InsnNode(Opcodes.POP));
        code.add(drop);
        code.add(new InsnNode(Opcodes.RETURN));
        // The old body is cleared together with its try-catch blocks and its local variable table,
        // which referred to labels that no longer exist.
        input.instructions.clear();
        input.tryCatchBlocks.clear();
        input.localVariables = null;
        input.instructions.add(code);
    }

    /**
     * Copies the leading early-return checks of the named handlers in front of
     * their CallbackInfoReturnable allocation, so calls the handler would
     * ignore skip the allocation and the handler entirely.
     */
    private static void precheckCallbacks(ClassNode owner, MethodNode method, String... handlerSuffixes) {
        for (var insn : method.instructions.toArray()) {
            if (!(insn instanceof TypeInsnNode alloc && alloc.getOpcode() == Opcodes.NEW
                    && alloc.desc.equals("org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable")))
                continue;
            // The ASTORE is expected exactly five nodes after NEW, which fits NEW, DUP and three
            // more nodes before the store.
            AbstractInsnNode store = alloc;
            for (int i = 0; i < 5 && store != null; i++) store = store.getNext();
            if (!(store instanceof VarInsnNode ci && ci.getOpcode() == Opcodes.ASTORE)) continue;
            // After the store, local loads are skipped to reach the handler call. The last value
            // loaded before it must be the callback, and the call must be followed by a reload of
            // that local, isCancelled and IFEQ.
            AbstractInsnNode call = store.getNext();
            while (call instanceof VarInsnNode) call = call.getNext();
            if (call instanceof MethodInsnNode h && h.owner.equals(owner.name)
                    && call.getPrevious() instanceof VarInsnNode last && last.var == ci.var
                    && call.getNext() instanceof VarInsnNode reload && reload.var == ci.var
                    && reload.getNext() instanceof MethodInsnNode check && check.name.equals("isCancelled")
                    && check.getNext() instanceof JumpInsnNode next && next.getOpcode() == Opcodes.IFEQ) {
                String name = h.name;
                // The handler is chosen by name suffix, then looked up in the class by exact name
                // and descriptor.
                if (Arrays.stream(handlerSuffixes).anyMatch(name::endsWith)) {
                    MethodNode handler = owner.methods.stream()
                            .filter(m -> m.name.equals(name) && m.desc.equals(h.desc)).findFirst().orElse(null);
                    // The IFEQ target is the code that runs when the callback was not cancelled,
                    // so the copied early returns jump there and skip both the allocation and the
                    // handler.
                    InsnList precheck = handler == null ? null : copyEarlyReturns(handler, next.label);
                    if (precheck != null) {
                        method.instructions.insertBefore(alloc, precheck);
                    }
                }
            }
        }
    }

    /**
     * Copies the handler's leading side-effect-free checks up to its last early
     * return; returns jump to {@code skip}, everything else continues after the copy.
     */
    private static InsnList copyEarlyReturns(MethodNode handler, LabelNode skip) {
        // Static handlers are not copied, since the copy treats slot 0 as the instance.
        if ((handler.access & Opcodes.ACC_STATIC) != 0) {
            return null;
        }
        Type[] args = Type.getArgumentTypes(handler.desc);
        // slot of the trailing CallbackInfoReturnable argument
        int ciSlot = 1;
        // Example: parameters (int, long, CallbackInfoReturnable) give ciSlot 1 + 1 + 2 = 4, so
        // only slots 0 to 3 may be read.
        for (int i = 0; i < args.length - 1; i++) {
            ciSlot += args[i].getSize();
        }
        // Copied loads keep their slot numbers, so the handler's leading parameters must occupy
        // the same slots as the target method's.
        List<AbstractInsnNode> prefix = new ArrayList<>();
        int end = -1;
        for (var insn : handler.instructions) {
            int op = insn.getOpcode();
            // Reads are loads below the callback slot, field and static reads, casts, constants,
            // and method calls that are neither INVOKESPECIAL nor owned by a class under
            // org/spongepowered/.
            boolean read = insn instanceof VarInsnNode load && op >= Opcodes.ILOAD && op <= Opcodes.ALOAD
                    && load.var < ciSlot
                    || op == Opcodes.GETSTATIC || op == Opcodes.GETFIELD || op == Opcodes.CHECKCAST
                    || op == Opcodes.LDC || op >= Opcodes.ACONST_NULL && op <= Opcodes.ICONST_5
                    || insn instanceof MethodInsnNode m && op != Opcodes.INVOKESPECIAL
                    && !m.owner.startsWith("org/spongepowered/");
            // Exits are RETURN and conditional jumps. GOTO and JSR are neither reads nor exits, so
            // they end the prefix.
            boolean exit = op == Opcodes.RETURN
                    || insn instanceof JumpInsnNode && op != Opcodes.GOTO && op != Opcodes.JSR;
            // Labels are kept so jumps inside the prefix can be remapped; line numbers and frames
            // are dropped.
            if (op < 0) {
                if (insn instanceof LabelNode) {
                    prefix.add(insn);
                }
                continue;
            }
            // The first instruction that is neither a read nor an exit ends the scan.
            if (!read && !exit) {
                break;
            }
            prefix.add(insn);
            // end records the list size after the last exit, so trailing reads that lead to no
            // exit are cut off.
            if (exit) {
                end = prefix.size();
            }
        }
        // Without any exit there is nothing to copy.
        if (end < 0) {
            return null;
        }
        List<AbstractInsnNode> kept = prefix.subList(0, end);
        // Each kept label gets a fresh label for the copy, so clone points jumps inside the copy
        // at the copy and away from the handler's own labels.
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (var insn : kept) {
            if (insn instanceof LabelNode label) {
                labels.put(label, new LabelNode());
            }
        }
        var run = new LabelNode();
        var out = new InsnList();
        for (var insn : kept) {
            // Each RETURN becomes GOTO skip, which has the same effect as the handler returning
            // without cancelling.
            if (insn.getOpcode() == Opcodes.RETURN) {
                out.add(new JumpInsnNode(Opcodes.GOTO, skip));
                continue;
            }
            if (insn instanceof JumpInsnNode jump) {
                // Jumps to kept labels go to their copies. Jumps out of the copy go to skip when
                // they land on a RETURN and to run otherwise, which continues with the allocation.
                // Example: ALOAD 0, GETFIELD enabled, IFNE L1, RETURN copies as the same loads,
                // IFNE run and GOTO skip, when L1 lies outside the kept part and is not followed
                // by a RETURN.
                out.add(new JumpInsnNode(jump.getOpcode(),
                        labels.getOrDefault(jump.label, returnsAt(jump.label) ? skip : run)));
                continue;
            }
            out.add(insn.clone(labels));
        }
        // run marks the end of the copy, where the original allocation follows.
        out.add(run);
        return out;
    }

    /**
     * True when the first real instruction after the label, skipping labels, line numbers and
     * frames, is a void RETURN.
     */
    private static boolean returnsAt(LabelNode label) {
        AbstractInsnNode insn = label;
        while (insn != null && insn.getOpcode() < 0) insn = insn.getNext();
        return insn != null && insn.getOpcode() == Opcodes.RETURN;
    }
}
