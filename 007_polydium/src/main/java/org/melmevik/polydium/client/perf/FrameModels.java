/*
 * Caches and replays item frame block models without re-running the vanilla resolver for every
 * frame. prepared() picks one of four variant slots from the glowing and map flags, fills the slot
 * once per block model set, and only keeps a state whose model passes isPlain. When a state is
 * prepared, Submission.capture runs the vanilla submission twice into a proxy collector, through
 * Recorder. It keeps the captured Call only when both runs agree and light, overlay and outline
 * behave as expected. submit() later replays that capture straight into the real collector.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.BlockModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.BlockStateModelWrapper;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BlockStateDefinitions;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.melmevik.polydium.mixin.client.perf.BlockStateModelWrapperAccessor;

/**
 * Cache of prepared item frame {@link BlockModelRenderState}s, one per
 * glowing/map variant, and the captured submission each one replays.
 */
public final class FrameModels {
    /**
     * The glowing and map flags give four combinations, and each combination indexes all three
     * parallel arrays below.
     */
    private static final int VARIANTS = 4;

    /**
     * Slot i of STATES, SUBMISSIONS and PREPARED always describes the same variant, and all three
     * are cleared together.
     */
    private static final BlockModelRenderState[] STATES = new BlockModelRenderState[VARIANTS];
    private static final FrameModels.Submission[] SUBMISSIONS = new FrameModels.Submission[VARIANTS];
    /**
     * PREPARED tells "not tried yet" apart from "tried and rejected", so a non-plain model with a
     * null state is not checked again on every call.
     */
    private static final boolean[] PREPARED = new boolean[VARIANTS];
    /**
     * The model set the cache was built against. It is compared by reference, so any new set
     * object clears every slot.
     */
    private static BlockModelSet modelSet;

    private FrameModels() {
    }

    /**
     * Returns the shared prepared state for the item frame fake state, or
     * null when the model is not plain enough and must keep going through the
     * vanilla renderer. The cache is reset whenever the block model set changes.
     */
    public static BlockModelRenderState prepared(BlockModelResolver resolver, boolean glowing, boolean map) {
        BlockModelSet current = Minecraft.getInstance().getModelManager().getBlockModelSet();

        if (current != modelSet) {
            modelSet = current;
            Arrays.fill(STATES, null);
            Arrays.fill(SUBMISSIONS, null);
            Arrays.fill(PREPARED, false);
        }

        // Glowing adds bit 2 and map adds bit 1. For example, glowing true and map false gives 2 |
        // 0 = 2, and both true gives 3.
        int variant = (glowing ? 2 : 0) | (map ? 1 : 0);

        if (!PREPARED[variant]) {
            STATES[variant] = prepare(resolver, current, glowing, map);
            // A state can be prepared while its submission stays null, when capture could not
            // prove the vanilla call replayable. submission() then returns null for that state.
            SUBMISSIONS[variant] = STATES[variant] == null ? null : Submission.capture(STATES[variant]);
            PREPARED[variant] = true;
        }

        return STATES[variant];
    }

    /** True for states produced by {@link #prepared}. */
    public static boolean isPrepared(BlockModelRenderState state) {
        // Compares by identity. A null argument matches any slot that is still null, so it returns
        // true while some variant is unprepared or was rejected.
        for (BlockModelRenderState prepared : STATES) {
            if (prepared == state) return true;
        }

        return false;
    }

    /**
     * Returns the captured replay for a cached state. Returns null when capture failed or the
     * state did not come from this cache.
     */
    public static Submission submission(BlockModelRenderState state) {
        for (int variant = 0; variant < VARIANTS; variant++) {
            if (STATES[variant] == state) return SUBMISSIONS[variant];
        }

        return null;
    }

    private static BlockModelRenderState prepare(
        BlockModelResolver resolver,
        BlockModelSet modelSet,
        boolean glowing,
        boolean map
    ) {
        // Plainness is checked before anything is allocated. A rejected model yields null, and the
        // caller keeps to the vanilla path.
        if (!isPlain(modelSet.get(BlockStateDefinitions.getItemFrameFakeState(glowing, map)))) {
            return null;
        }

        BlockModelRenderState state = new BlockModelRenderState();
        // The resolver fills the fresh state, and the same instance is then shared by every later
        // caller of this variant.
        resolver.updateForItemFrame(state, glowing, map);
        return state;
    }

    /**
     * True when the model is exactly a {@link BlockStateModelWrapper} without
     * tints around a {@link SingleVariant} whose only part is a
     * {@link SimpleModelWrapper} with a plain {@link QuadCollection}. Anything
     * else keeps going through the vanilla renderer.
     */
    private static boolean isPlain(BlockModel model) {
        // An exact class match, so subclasses of the wrapper are rejected as well.
        if (model.getClass() != BlockStateModelWrapper.class) return false;

        BlockStateModelWrapperAccessor wrapper = (BlockStateModelWrapperAccessor) model;
        BlockStateModel inner = wrapper.polydium$model();

        if (!wrapper.polydium$tints().isEmpty() || inner.getClass() != SingleVariant.class) {
            return false;
        }

        List<BlockStateModelPart> parts = new ArrayList<>(1);
        // A fixed seed keeps the part collection repeatable between calls.
        inner.collectParts(RandomSource.create(42), parts);

        // Exactly one part is allowed, and its quads must be exactly QuadCollection, not a
        // subclass.
        return parts.size() == 1
            && parts.get(0) instanceof SimpleModelWrapper part
            && part.quads().getClass() == QuadCollection.class;
    }

    /**
     * Takes the brighter of the caller's light and the state's own block light. submit and passes
     * both use it, so a replay applies the same remap that capture checked.
     */
    private static int lightFor(BlockModelRenderState state, int lightCoords) {
        return LightCoordsUtil.max(lightCoords, state.blockLightCoords);
    }

    /**
     * A capture of the vanilla manual-item-frame submission for one prepared
     * state, replayed with the caller's light, overlay and outline values.
     */
    public record Submission(
        Function<ChunkSectionLayer, RenderType> renderTypes,
        boolean translucent,
        List<BlockStateModelPart> parts,
        Mesh mesh,
        int[] tints,
        BlockModelRenderState state
    ) {
        /**
         * Matches the nine arguments that submit passes to submitBlockModel: pose stack, render
         * types, translucent, parts, mesh, tints, light, overlay and outline.
         */
        private static final int SUBMIT_ARGUMENTS = 9;
        /**
         * Two contexts whose light, overlay and outline values all differ. A call that ignores or
         * fixes any of these then fails passes or sameAs.
         */
        private static final int FIRST_LIGHT = LightCoordsUtil.pack(3, 11);
        private static final int SECOND_LIGHT = LightCoordsUtil.pack(14, 2);
        private static final int FIRST_OVERLAY = 0xA0003;
        private static final int SECOND_OVERLAY = 0x50007;
        private static final int FIRST_OUTLINE = 0xFF123456;
        private static final int SECOND_OUTLINE = 0;

        public boolean submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
            // Replays only when the solid layer maps to the entity solid z-offset forward type for
            // the block atlas. Otherwise it returns false so the caller can fall back.
            if (renderTypes.apply(ChunkSectionLayer.SOLID) != RenderTypes.entitySolidZOffsetForward(TextureAtlas.LOCATION_BLOCKS)) {
                return false;
            }

            collector.submitBlockModel(poseStack, renderTypes, translucent, parts, mesh, tints, lightFor(state, lightCoords), overlayCoords, outlineColor);
            return true;
        }

        /** Records the real vanilla submission at distinct contexts, proves their calls identical and the light, overlay and outline dependence to be exactly the {@link #lightFor} remap and pass-through, or returns null. */
        static Submission capture(BlockModelRenderState state) {
            // Both recordings must succeed and match each other. Each must also show its own light
            // remapped through lightFor, with overlay and outline passed through unchanged.
            FrameModels.Call first = record(state, FIRST_LIGHT, FIRST_OVERLAY, FIRST_OUTLINE);
            FrameModels.Call second = record(state, SECOND_LIGHT, SECOND_OVERLAY, SECOND_OUTLINE);
            if (first == null || second == null || !first.sameAs(second)
                || !first.passes(state, FIRST_LIGHT, FIRST_OVERLAY, FIRST_OUTLINE)
                || !second.passes(state, SECOND_LIGHT, SECOND_OVERLAY, SECOND_OUTLINE)) {
                return null;
            }

            // The first recording's values are kept, since sameAs has already shown the second one
            // carries the same values.
            return new Submission(first.renderTypes, first.translucent, first.parts, first.mesh, first.tints, state);
        }

        private static FrameModels.Call record(BlockModelRenderState state, int lightCoords, int overlayCoords, int outlineColor) {
            // A fresh stack, whose starting pose the Recorder copies so that any push or transform
            // during the submission shows up as a change.
            PoseStack poseStack = new PoseStack();
            FrameModels.Recorder recorder = new FrameModels.Recorder(poseStack);

            // Every collector method the state calls lands in recorder.invoke, so nothing is
            // actually drawn.
            state.submitWithZOffset(
                poseStack,
                (SubmitNodeCollector) Proxy.newProxyInstance(
                    SubmitNodeCollector.class.getClassLoader(),
                    new Class<?>[]{SubmitNodeCollector.class},
                    recorder
                ),
                lightCoords,
                overlayCoords,
                outlineColor
            );

            // Null unless the submission made exactly one collector call.
            return recorder.single();
        }
    }

    private record Call(
        Function<ChunkSectionLayer, RenderType> renderTypes,
        boolean translucent,
        List<BlockStateModelPart> parts,
        Mesh mesh,
        int[] tints,
        int lightCoords,
        int overlayCoords,
        int outlineColor
    ) {
        /**
         * Functions cannot be compared directly, so the render types are compared layer by layer
         * by identity. Parts are compared with equals and tints by content.
         */
        private boolean sameAs(FrameModels.Call other) {
            if (translucent != other.translucent
                || !parts.equals(other.parts)
                || !Arrays.equals(tints, other.tints)) {
                return false;
            }

            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                if (renderTypes.apply(layer) != other.renderTypes.apply(layer)) return false;
            }

            return true;
        }

        /**
         * Checks the recorded light against the remap of the input, and the overlay and outline
         * against the inputs unchanged.
         */
        private boolean passes(BlockModelRenderState state, int lightCoords, int overlayCoords, int outlineColor) {
            return this.lightCoords == lightFor(state, lightCoords)
                && this.overlayCoords == overlayCoords
                && this.outlineColor == outlineColor;
        }
    }

    /**
     * Proxy handler that counts calls into the collector and keeps the last acceptable
     * submitBlockModel call.
     */
    private static final class Recorder implements InvocationHandler {
        private final PoseStack poseStack;
        private final Matrix4f pose;
        private FrameModels.Call call;
        private int calls;

        private Recorder(PoseStack poseStack) {
            this.poseStack = poseStack;
            // Copies the matrix, because the stack's own pose matrix is mutable and would change
            // along with any transform.
            pose = new Matrix4f(poseStack.last().pose());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            calls++;

            // Every call is counted and does nothing; only a submitBlockModel
            // call on exactly this PoseStack with its pose unchanged is
            // recorded, and any extra call leaves no usable capture.
            if (!method.getName().equals("submitBlockModel")
                || args == null
                || args.length != Submission.SUBMIT_ARGUMENTS
                || args[0] != poseStack
                || !poseStack.last().pose().equals(pose)) {
                return null;
            }

            // A call with a null render type function or a null mesh still counts but is not
            // stored. single then returns null even when there was one call.
            if (args[1] != null && args[4] != null) {
                call = new FrameModels.Call(
                    (Function<ChunkSectionLayer, RenderType>) args[1],
                    (Boolean) args[2],
                    (List<BlockStateModelPart>) args[3],
                    (Mesh) args[4],
                    (int[]) args[5],
                    (Integer) args[6],
                    (Integer) args[7],
                    (Integer) args[8]
                );

                return null;
            }

            return null;
        }

        /**
         * More than one call, or a single rejected one, gives null, and capture then refuses the
         * state.
         */
        private FrameModels.Call single() {
            return calls == 1 ? call : null;
        }
    }
}
