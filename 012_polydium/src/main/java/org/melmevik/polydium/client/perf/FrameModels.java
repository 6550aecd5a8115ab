/*
 * Caches, for each of the four item frame variants (glow × map), a BlockModelRenderState resolved
 * once and, when possible, a Submission that replays its single submitBlockModel call. prepared
 * fills a slot lazily and empties every slot when the model manager's BlockModelSet instance
 * changes. isPrepared and submission then find cached states by reference. Capture runs the
 * state's submitWithZOffset twice against a dynamic-proxy collector with different light, overlay
 * and outline values. It keeps the result only if each run makes exactly one matching call that
 * passes those values through. Submission.submit later issues that call on the real collector with
 * the caller's values.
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
 * Caches the item frame block model render state for each glowing/map variant and, where its model is plain, a
 * captured submission that can be replayed directly. The cache is reset whenever the block model set changes.
 */
public final class FrameModels {
    /**
     * Slot index uses bit 1 for glow and bit 0 for map.
     */
    private static final int VARIANTS = 4;
    private static final BlockModelRenderState[] STATES = new BlockModelRenderState[VARIANTS];
    private static final Submission[] SUBMISSIONS = new Submission[VARIANTS];
    /**
     * Kept apart from STATES because null is a valid cached result for a model that is not plain.
     * Without this flag, prepare would run again on every call.
     */
    private static final boolean[] PREPARED = new boolean[VARIANTS];
    /**
     * Compared by identity, so any new BlockModelSet instance clears all three arrays.
     */
    private static BlockModelSet modelSet;

    private FrameModels() {
    }

    public static BlockModelRenderState prepared(BlockModelResolver resolver, boolean glow, boolean map) {
        BlockModelSet current = Minecraft.getInstance().getModelManager().getBlockModelSet();

        if (current != modelSet) {
            modelSet = current;
            Arrays.fill(STATES, null);
            Arrays.fill(SUBMISSIONS, null);
            Arrays.fill(PREPARED, false);
        }

        // For example, glow=true and map=false gives 2|0 = 2, and glow=false with map=true gives
        // 1.
        int index = (glow ? 2 : 0) | (map ? 1 : 0);

        if (!PREPARED[index]) {
            STATES[index] = prepare(resolver, current, glow, map);
            // The submission is null when the state is null or capture rejects it; the state is
            // still returned either way.
            SUBMISSIONS[index] = STATES[index] == null ? null : Submission.capture(STATES[index]);
            PREPARED[index] = true;
        }

        return STATES[index];
    }

    /**
     * Identity comparison, so only the exact instances handed out by prepared match.
     */
    public static boolean isPrepared(BlockModelRenderState state) {
        for (BlockModelRenderState prepared : STATES) {
            if (prepared == state) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null both when the state is not cached and when its capture was rejected; callers
     * must then fall back.
     */
    public static Submission submission(BlockModelRenderState state) {
        for (int index = 0; index < VARIANTS; index++) {
            if (STATES[index] == state) {
                return SUBMISSIONS[index];
            }
        }

        return null;
    }

    /**
     * Builds the item frame render state for one variant, or returns null when its model is not plain.
     */
    private static BlockModelRenderState prepare(BlockModelResolver resolver, BlockModelSet modelSet, boolean glow, boolean map) {
        // Looks up the block model for the state BlockStateDefinitions gives for this glow/map
        // pair.
        BlockModel model = modelSet.get(BlockStateDefinitions.getItemFrameFakeState(glow, map));

        if (!isPlain(model)) {
            return null;
        }

        BlockModelRenderState state = new BlockModelRenderState();
        resolver.updateForItemFrame(state, glow, map);
        return state;
    }

    /** Exact type guard: an untinted vanilla wrapper around a single variant with one simple part of plain quads. */
    private static boolean isPlain(BlockModel model) {
        // Exact class comparison, so any subclass of BlockStateModelWrapper is treated as not
        // plain.
        if (model.getClass() != BlockStateModelWrapper.class) {
            return false;
        }

        BlockStateModelWrapperAccessor wrapper = (BlockStateModelWrapperAccessor) model;
        BlockStateModel inner = wrapper.polydium$model();
        if (!wrapper.polydium$tints().isEmpty() || inner.getClass() != SingleVariant.class) {
            return false;
        }

        List<BlockStateModelPart> parts = new ArrayList<>(1);
        // A fixed seed keeps the collected parts the same on every check.
        inner.collectParts(RandomSource.create(42L), parts);
        // Requires exactly one part, which must be a SimpleModelWrapper whose quads are exactly a
        // QuadCollection.
        return parts.size() == 1
            && parts.get(0) instanceof SimpleModelWrapper part
            && part.quads().getClass() == QuadCollection.class;
    }

    /**
     * Returns the light unchanged. Both submit and passes route light through here, so the
     * replayed value and the checked value always agree.
     */
    private static int lightFor(BlockModelRenderState state, int light) {
        return light;
    }

    /**
     * The single {@code submitBlockModel} call a prepared state makes, captured so it can be submitted again with
     * other light, overlay and outline values.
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
         * Argument count of submitBlockModel. The Recorder indices and the order of the submit
         * call both follow this layout.
         */
        private static final int SUBMIT_ARGUMENTS = 9;
        /**
         * Two different probe values for each of light, overlay and outline. If the state altered
         * or ignored one of them, the recorded value would not equal the value passed in for at
         * least one run.
         */
        private static final int FIRST_LIGHT = LightCoordsUtil.pack(3, 11);
        private static final int SECOND_LIGHT = LightCoordsUtil.pack(14, 2);
        private static final int FIRST_OVERLAY = 0xA0003;
        private static final int SECOND_OVERLAY = 0x50007;
        private static final int FIRST_OUTLINE = 0xFF123456;
        private static final int SECOND_OUTLINE = 0x00000000;

        public boolean submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outline) {
            // Only the solid z-offset entity render type is submitted directly; otherwise the caller falls back.
            RenderType solid = renderTypes.apply(ChunkSectionLayer.SOLID);

            if (solid != RenderTypes.entitySolidZOffsetForward(TextureAtlas.LOCATION_BLOCKS)) {
                return false;
            }

            // Replays the captured render types, parts, mesh and tints with the caller's light,
            // overlay and outline.
            collector.submitBlockModel(
                poseStack,
                renderTypes,
                translucent,
                parts,
                mesh,
                tints,
                FrameModels.lightFor(state, light),
                overlay,
                outline
            );
            return true;
        }

        /**
         * sameAs confirms that everything except light, overlay and outline matched across both
         * probes. passes then confirms each probe recorded exactly the values it passed, for
         * example light == FIRST_LIGHT on the first run.
         */
        static Submission capture(BlockModelRenderState source) {
            Call first = record(source, FIRST_LIGHT, FIRST_OVERLAY, FIRST_OUTLINE);
            Call second = record(source, SECOND_LIGHT, SECOND_OVERLAY, SECOND_OUTLINE);

            if (first == null || second == null || !first.sameAs(second)) {
                return null;
            }

            // Light, overlay and outline must be passed through unchanged for the captured call to be replayable.
            if (!first.passes(source, FIRST_LIGHT, FIRST_OVERLAY, FIRST_OUTLINE)
                || !second.passes(source, SECOND_LIGHT, SECOND_OVERLAY, SECOND_OUTLINE)) {
                return null;
            }

            return new Submission(
                first.renderTypes,
                first.translucent,
                first.parts,
                first.mesh,
                first.tints,
                source
            );
        }

        /**
         * Uses a fresh PoseStack each time. The Recorder snapshots its top pose, so a state that
         * transforms the pose before submitting is rejected.
         */
        private static Call record(BlockModelRenderState source, int light, int overlay, int outline) {
            PoseStack poseStack = new PoseStack();
            Recorder recorder = new Recorder(poseStack);
            SubmitNodeCollector proxy = (SubmitNodeCollector) Proxy.newProxyInstance(
                SubmitNodeCollector.class.getClassLoader(),
                new Class<?>[] {SubmitNodeCollector.class},
                recorder
            );
            // Every method call on the proxy goes through Recorder.invoke.
            source.submitWithZOffset(poseStack, proxy, light, overlay, outline);
            return recorder.single();
        }
    }

    private record Call(
        Function<ChunkSectionLayer, RenderType> renderTypes,
        boolean translucent,
        List<BlockStateModelPart> parts,
        Mesh mesh,
        int[] tints,
        int light,
        int overlay,
        int outline
    ) {
        /**
         * Parts are compared with equals and tints by content. The render type functions cannot be
         * compared directly, so each is applied to every ChunkSectionLayer and the results are
         * compared by identity.
         */
        private boolean sameAs(Call other) {
            if (translucent != other.translucent
                || !parts.equals(other.parts)
                || !Arrays.equals(tints, other.tints)) {
                return false;
            }

            for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                if (renderTypes.apply(layer) != other.renderTypes.apply(layer)) {
                    return false;
                }
            }

            return true;
        }

        private boolean passes(BlockModelRenderState source, int expectedLight, int expectedOverlay, int expectedOutline) {
            return this.light == FrameModels.lightFor(source, expectedLight)
                && overlay == expectedOverlay
                && outline == expectedOutline;
        }
    }

    /**
     * Records one submitBlockModel call from a proxied SubmitNodeCollector, as long as the call
     * uses the recorder's own, untransformed PoseStack.
     */
    private static final class Recorder implements InvocationHandler {
        private final PoseStack poseStack;
        private final Matrix4f pose;
        private Call call;
        private int calls;

        private Recorder(PoseStack poseStack) {
            this.poseStack = poseStack;
            this.pose = new Matrix4f(poseStack.last().pose());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Counts every method call, not just submitBlockModel, so single rejects a state that
            // makes any other call.
            calls++;
            // When this filter rejects a call, call stays null, so single returns null even if
            // this was the only call.
            if (!method.getName().equals("submitBlockModel")
                || args == null
                || args.length != Submission.SUBMIT_ARGUMENTS
                || args[0] != poseStack
                || !poseStack.last().pose().equals(pose)
                || args[1] == null
                || args[4] == null) {
                return null;
            }

            // Casts follow the parameter order of submitBlockModel: pose stack, render types,
            // translucent, parts, mesh, tints, light, overlay, outline.
            call = new Call(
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

        private Call single() {
            return calls == 1 ? call : null;
        }
    }
}
