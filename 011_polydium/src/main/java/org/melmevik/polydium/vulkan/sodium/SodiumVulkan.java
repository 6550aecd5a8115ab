/*
 * Draws Sodium's terrain render lists through a Vulkan render pass. render walks every region for
 * the terrain pass and fills each region's cached MultiDrawBatch when it is not yet filled. It
 * also grows the shared quad index buffer, and on the Sodium 0.8 path it prepares chunk data. If
 * any batch has commands, draw opens one pass, binds the per-pass pipeline, uniforms and textures,
 * then writes push constants and issues draws region by region. Device features pick the draw
 * mode: interleaved multi-draw, indirect commands in a mapped ring buffer, or one drawIndexed per
 * command. Ring space is reserved before the pass opens and is reset by endFrame.
 */
package org.melmevik.polydium.vulkan.sodium;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.caffeinemc.mods.sodium.client.SodiumClientMod;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gl.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.SharedQuadIndexBuffer;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.caffeinemc.mods.sodium.mixin.core.render.texture.TextureAtlasAccessor;
import net.minecraft.class_1059;
import net.minecraft.class_10789;
import net.minecraft.class_11280;
import net.minecraft.class_11285;
import net.minecraft.class_12137;
import net.minecraft.class_12393;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;
import org.lwjgl.vulkan.VkDrawIndexedIndirectCommand;
import org.lwjgl.vulkan.VkMultiDrawIndexedInfoEXT;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.mixin.client.perf.sodium.vulkan.MixinVulkanChunkRendererInvoker;
import org.melmevik.polydium.vulkan.MoulberryVulkan;
import org.melmevik.polydium.vulkan.ShineVulkan;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.VulkanConst;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.melmevik.polydium.vulkan.VulkanRenderPipeline;
import org.melmevik.polydium.vulkan.compat.ColorTargetState;

public final class SodiumVulkan {

    /**
     * Bound as u_SectionTimeInfo only when SODIUM_08 is false; this class reads it but never
     * assigns it.
     */
    public static GpuBuffer sectionTimeInfo;
    private static final boolean SODIUM_08 = PolydiumMixinPlugin.SODIUM_V08;
    /**
     * Created lazily by the first globals08 call; endFrame calls method_71100 on it only once it
     * exists.
     */
    private static class_11280<Globals> globals08;
    /**
     * Resolved only when SODIUM_08 is true and left null otherwise, so chunkData is reached only
     * on the 0.8 path.
     */
    private static final MethodHandle PREPARE_CHUNK_DATA;

    static {
        MethodHandle prepare = null;
        if (SODIUM_08) {
            try {
                // Looking the method up during class initialisation means a Sodium 0.8 build
                // without it fails once, here, with an IllegalStateException, rather than on every
                // draw.
                prepare = MethodHandles.publicLookup().findVirtual(RenderRegion.DeviceResources.class, "prepareChunkData", MethodType.methodType(GlBuffer.class, CommandList.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Sodium 0.8.x without RenderRegion.DeviceResources.prepareChunkData", e);
            }
        }
        PREPARE_CHUNK_DATA = prepare;
    }

    /**
     * Compressed vertex layout: position as two UINTs, packed colour, two USHORT texture
     * coordinates and four UBYTEs of light and data; the attribute names are the ones the shader
     * reads under USE_VERTEX_COMPRESSION.
     */
    private static final VertexFormat VERTEX_FORMAT = VertexFormat.builder()
            .add("a_Position", VulkanConst.vertexElement(VertexFormatElement.Type.UINT, 2))
            .add("a_Color", VertexFormatElement.COLOR)
            .add("a_TexCoord", VulkanConst.vertexElement(VertexFormatElement.Type.USHORT, 2))
            .add("a_LightAndData", VulkanConst.vertexElement(VertexFormatElement.Type.UBYTE, 4))
            .build();

    private static final class_2960 SHADER = class_2960.method_60655("polydium", "sodium/block_layer_opaque");

    /**
     * Keyed by reference identity and filled lazily by pipeline; entries are never removed.
     */
    private static final Map<TerrainRenderPass, RenderPipeline> PIPELINES = new Reference2ReferenceOpenHashMap<>();

    private SodiumVulkan() {}

    /**
     * Builds the pipeline on first use of a terrain pass and then returns the cached one. It
     * copies the vanilla pipeline's location path under the "sodium" namespace, along with its
     * cull flag and its colour and depth states.
     */
    private static RenderPipeline pipeline(TerrainRenderPass renderPass) {
        return PIPELINES.computeIfAbsent(renderPass, pass -> {
            RenderPipeline vanilla = pass.getPipeline();
            RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(class_2960.method_60655("sodium", vanilla.getLocation().method_12832()))
                .withVertexShader(SHADER)
                .withFragmentShader(SHADER)
                .withSampler("u_LightTex")
                .withSampler("u_BlockTex")
                .withUniform("u_Globals", class_10789.field_60031)
                .withCull(vanilla.isCull())
                .withVertexFormat(VERTEX_FORMAT, VertexFormat.class_5596.field_27382)
                .withShaderDefine("USE_VERTEX_COMPRESSION")
                .withShaderDefine("USE_FOG");
            // On 0.8, chunk data arrives as a ChunkData uniform buffer together with the region
            // fade define. Otherwise section time info is bound with a RED8I texture format.
            if (SODIUM_08) builder.withUniform("ChunkData", class_10789.field_60031).withShaderDefine("SODIUM_REGION_FADE");
            else builder.withUniform("u_SectionTimeInfo", class_10789.field_60032, TextureFormat.RED8I);
            VulkanRenderPipeline.withColor(builder, VulkanRenderPipeline.colorState(vanilla));
            VulkanRenderPipeline.withDepth(builder, VulkanRenderPipeline.depthState(vanilla));
            // The translucent check comes first, so a translucent pass gets the 0.01 cutoff even
            // if it also supports fragment discard; opaque passes without discard get no
            // ALPHA_CUTOUT define.
            if (pass.isTranslucent()) {
                builder.withShaderDefine("ALPHA_CUTOUT", 0.01f);
            } else if (pass.supportsFragmentDiscard()) {
                builder.withShaderDefine("ALPHA_CUTOUT", 0.5f);
            }
            // Without Shine, the plain pipeline is cached. With Shine, the extra mask sampler and
            // ShineTerrain uniform are added before building.
            if (!ShineVulkan.LOADED) return builder.build();
            RenderPipeline pipeline = builder.withSampler("u_ShineMaskTex")
                .withUniform("ShineTerrain", class_10789.field_60031)
                .build();
            ColorTargetState scene = VulkanRenderPipeline.colorState(vanilla);
            // Registers three copies of the vanilla scene colour state for this pipeline, one per
            // colour target.
            VulkanActive.COLOR_TARGETS.put(pipeline, new ColorTargetState[] { scene, scene, scene });
            return pipeline;
        });
    }

    /**
     * Runs in two phases: this loop prepares every region's batch, and draw then encodes them. If
     * no region produced a non-empty batch, it returns without opening a render pass.
     */
    public static void render(
        CommandList commandList,
        ChunkRenderListIterable renderLists,
        TerrainRenderPass renderPass,
        CameraTransform camera,
        boolean indexedRenderingEnabled,
        SharedQuadIndexBuffer sharedIndexBuffer,
        class_12137 terrainSampler,
        GpuBufferSlice uniformBuffer
    ) {
        // The Sodium face-culling option is passed through MoulberryVulkan, which decides the
        // value actually used when filling batches.
        boolean useBlockFaceCulling = MoulberryVulkan.useBlockFaceCulling(SodiumClientMod.options().performance.useBlockFaceCulling);

        // Only translucent passes with indexed rendering enabled use each region's own index
        // buffer; every other pass indexes through the shared quad index buffer.
        boolean useIndexedTessellation = renderPass.isTranslucent() && indexedRenderingEnabled;

        boolean hasDrawBatches = false;

        // Every region loop in this class passes the same translucency flag to iterator, so the
        // counting, Shine and draw loops walk the same regions this one prepared.
        Iterator<ChunkRenderList> it = renderLists.iterator(renderPass.isTranslucent());

        while (it.hasNext()) {
            ChunkRenderList renderList = it.next();

            RenderRegion region = renderList.getRegion();
            SectionRenderDataStorage storage = region.getStorage(renderPass);

            // If there are no buffers for this pass, skip it
            if (storage == null) {
                continue;
            }

            var resources = region.getResources();
            // Region is already in the cull batch, but has no device resources
            if (resources == null) {
                // That's okay. Just remove it from the batch.
                region.clearCachedBatchFor(renderPass);
                continue;
            }

            MultiDrawBatch batch = region.getCachedBatch(renderPass);

            // When axiomChunksChanged reports true, the cached batch is cleared so the check below
            // refills it this frame.
            if (MoulberryVulkan.axiomChunksChanged()) {
                batch.clear();
            }

            // Batches persist in the region across frames and are rebuilt only while isFilled is
            // false.
            if (!batch.isFilled) {
                MixinVulkanChunkRendererInvoker.polydium$fillCommandBuffer(
                    batch,
                    region,
                    storage,
                    renderList,
                    camera,
                    renderPass,
                    useBlockFaceCulling,
                    useIndexedTessellation
                );
            }

            if (batch.isEmpty()) {
                continue;
            }

            hasDrawBatches = true;

            // If we have non-indexed geometry, we need to ensure our shared index buffer is big enough.
            if (!useIndexedTessellation) {
                // The shared buffer must hold at least as many indices as the largest single
                // command in the batch, because each non-indexed draw reads it from the start of
                // its own range.
                sharedIndexBuffer.ensureCapacity(commandList, maxElementCount(batch));
            }

            // Prepares chunk data here for each region that will draw; draw calls chunkData again
            // per region to get the buffer it binds.
            if (SODIUM_08) {
                chunkData(resources);
            }
        }

        if (!hasDrawBatches) {
            return;
        }

        // draw repeats the storage, resources and empty-batch checks, so it draws exactly the
        // regions accepted here.
        draw(renderLists, renderPass, camera, useIndexedTessellation, sharedIndexBuffer, terrainSampler, uniformBuffer);
    }

    /**
     * Returns the largest of the batch.size element counts, read as 4-byte ints from
     * pElementCount. For example, counts 6, 24 and 12 give 24, and an empty batch gives 0.
     */
    private static int maxElementCount(MultiDrawBatch batch) {
        int elements = 0;
        for (int i = 0; i < batch.size; i++) {
            elements = Math.max(elements, MemoryUtil.memGetInt(batch.pElementCount + ((long) i << 2)));
        }
        return elements;
    }

    private static void draw(
        ChunkRenderListIterable renderLists,
        TerrainRenderPass renderPass,
        CameraTransform camera,
        boolean useIndexedTessellation,
        SharedQuadIndexBuffer sharedIndexBuffer,
        class_12137 terrainSampler,
        GpuBufferSlice uniformData
    ) {
        class_276 target = renderPass.getTarget();
        VulkanDevice device = VulkanDevice.active;

        // Interleaved multi-draw is preferred; indirect drawing is used only when it is missing
        // and multiDrawIndirect exists; with neither, each command becomes its own drawIndexed.
        boolean multiDraw = device.getDeviceInfo().features().multiDrawDirectInterleaved();
        boolean indirect = !multiDraw && device.getDeviceInfo().features().multiDrawIndirect();

        if (indirect) {
            // Counts commands with the same storage and resources filters as the draw loop, so the
            // reservation covers every indirect command written this pass. For example, batches of
            // 100, 40 and 0 commands reserve 140 × SIZEOF bytes.
            int commands = 0;
            Iterator<ChunkRenderList> counting = renderLists.iterator(renderPass.isTranslucent());
            while (counting.hasNext()) {
                var region = counting.next().getRegion();
                if (region.getStorage(renderPass) != null && region.getResources() != null) {
                    commands += region.getCachedBatch(renderPass).size;
                }
            }
            // Must happen before the pass opens, because reserveIndirect may replace and remap the
            // ring, which resets indirectOffset to 0.
            reserveIndirect(commands * VkDrawIndexedIndirectCommand.SIZEOF);
        }

        // Shine prepares every region that will actually draw before its render pass is created.
        if (ShineVulkan.LOADED) {
            ShineVulkan.beginPass();
            Iterator<ChunkRenderList> regions = renderLists.iterator(renderPass.isTranslucent());
            while (regions.hasNext()) {
                RenderRegion region = regions.next().getRegion();
                if (region.getStorage(renderPass) != null && region.getResources() != null && !region.getCachedBatch(renderPass).isEmpty()) {
                    ShineVulkan.prepareRegion(region);
                }
            }
        }
        // Without Shine, a plain pass is opened on the target's colour and depth views with empty
        // optional clear values.
        VulkanRenderPass pass = ShineVulkan.LOADED
                ? ShineVulkan.createRenderPass(device, target)
                : (VulkanRenderPass) device.createCommandEncoder().createRenderPass(
                    () -> "Terrain",
                    target.method_71639(),
                    OptionalInt.empty(),
                    target.method_71640(),
                    OptionalDouble.empty()
            );
        // The stack frame owns the push-constant scratch; finally closes the pass and ends the
        // Shine pass even if a draw throws.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            pass.setPipeline(pipeline(renderPass));
            // Non-indexed passes bind the shared index buffer once for the whole pass; the indexed
            // path rebinds per region below.
            if (!useIndexedTessellation) pass.setIndexBuffer(VkCommandList.gpu(sharedIndexBuffer.getBufferObject()), VertexFormat.class_5595.field_27373);
            pass.setUniform("u_Globals", uniformData);
            if (!SODIUM_08) pass.setUniform("u_SectionTimeInfo", sectionTimeInfo);
            // The lightmap texture is sampled with a LINEAR-filter sampler, and the block atlas
            // with the sampler passed in.
            GpuTextureView lightmap = class_310.method_1551().field_1773.method_22974().method_71650();
            pass.bindTexture("u_LightTex", lightmap, RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));
            pass.bindTexture("u_BlockTex", renderPass.getAtlas(), terrainSampler);
            if (ShineVulkan.LOADED) ShineVulkan.bindPass(pass, renderPass.getAtlas(), terrainSampler);

            // Holds 20 bytes of push constants: the region offset from the camera as floats at 0,
            // 4 and 8, region age in milliseconds at 12, and an int at 16 that only the 0.8 path
            // writes (as 0).
            long pushConstants = stack.nmalloc(20);
            Iterator<ChunkRenderList> iterator = renderLists.iterator(renderPass.isTranslucent());

            while (iterator.hasNext()) {
                var region = iterator.next().getRegion();
                if (region.getStorage(renderPass) == null) {
                    continue;
                }

                var resources = region.getResources();
                if (resources == null) {
                    continue;
                }

                var batch = region.getCachedBatch(renderPass);
                if (batch.isEmpty()) {
                    continue;
                }

                if (useIndexedTessellation) {
                    var indexBuffer = resources.getIndexBuffer();
                    pass.setIndexBuffer(VkCommandList.gpu(indexBuffer), VertexFormat.class_5595.field_27373);
                }

                pass.setVertexBuffer(0, VkCommandList.gpu(resources.getGeometryBuffer()));

                MemoryUtil.memPutFloat(pushConstants, cameraTranslation(region.getOriginX(), camera.intX, camera.fracX));
                MemoryUtil.memPutFloat(pushConstants + 4L, cameraTranslation(region.getOriginY(), camera.intY, camera.fracY));
                MemoryUtil.memPutFloat(pushConstants + 8L, cameraTranslation(region.getOriginZ(), camera.intZ, camera.fracZ));
                // Math.toIntExact throws ArithmeticException once a region's age exceeds
                // Integer.MAX_VALUE milliseconds.
                MemoryUtil.memPutInt(pushConstants + 12L, Math.toIntExact(System.currentTimeMillis() - region.getCreationTime()));
                if (SODIUM_08) {
                    MemoryUtil.memPutInt(pushConstants + 16L, 0);
                    pass.setUniform("ChunkData", VkCommandList.gpu(chunkData(resources)));
                }
                pass.pushConstants(pushConstants, 20);
                // Shine's per-region binding happens after the push constants and before this
                // region's draw.
                if (ShineVulkan.LOADED) ShineVulkan.bindRegion(pass);

                if (indirect) {
                    drawBatchIndirect(pass, batch);
                } else {
                    drawBatch(pass, batch, multiDraw);
                }
            }
        } finally {
            pass.close();
            if (ShineVulkan.LOADED) ShineVulkan.endPass();
        }
    }

    /**
     * Invokes prepareChunkData on the resources with VkCommandList.INSTANCE as the command list,
     * wrapping anything it throws in an IllegalStateException.
     */
    public static GlBuffer chunkData(RenderRegion.DeviceResources resources) {
        try {
            return (GlBuffer) PREPARE_CHUNK_DATA.invoke(resources, (CommandList) VkCommandList.INSTANCE);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * Builds a fresh Globals record on every call and hands it to globals08.method_71102. The
     * matrices are copied into new Matrix4f objects, so later changes to the source matrices do
     * not alter the record.
     */
    public static GpuBufferSlice globals08(ChunkRenderMatrices matrices, FogParameters fog) {
        if (globals08 == null) globals08 = new class_11280<>("Sodium terrain uniforms", 256, 8);
        // Sub-texel precision is 2 raised to the device's precision bits; for example, 4 bits
        // gives 16.
        double subTexelPrecision = 1 << RenderDevice.INSTANCE.getSubTexelPrecisionBits();
        double subTexelOffset = 3.0517578125e-05D;
        TextureAtlasAccessor atlas = (TextureAtlasAccessor) class_310.method_1551().method_1531().method_4619(class_1059.field_5275);
        return globals08.method_71102(new Globals(
            new Matrix4f(matrices.projection()),
            new Matrix4f(matrices.modelView()),
            fog.red(), fog.green(), fog.blue(), fog.alpha(),
            fog.environmentalStart(), fog.environmentalEnd(),
            fog.renderStart(), fog.renderEnd(),
            1.0f / atlas.sodium$getWidth(),
            1.0f / atlas.sodium$getHeight(),
            (float) (subTexelOffset - (1.0D / atlas.sodium$getWidth()) / subTexelPrecision),
            (float) (subTexelOffset - (1.0D / atlas.sodium$getHeight()) / subTexelPrecision),
            (float) (1.0D / ((double) class_310.method_1551().field_1690.method_76253().method_41753() * 1000.0D)),
            class_310.method_1551().field_1690.method_76747().method_41753() == class_12393.field_64664 ? 1 : 0
        ));
    }

    /**
     * Holds every u_Globals value for the 0.8 path. The fade-in factor is 1/(option × 1000); for
     * example, an option value of 0.5 gives 1/500 = 0.002. useRgbaTextureFiltering is 1 only when
     * the option equals class_12393.field_64664.
     */
    private record Globals(
        Matrix4f projection,
        Matrix4f modelView,
        float fogRed,
        float fogGreen,
        float fogBlue,
        float fogAlpha,
        float environmentalFogStart,
        float environmentalFogEnd,
        float renderFogStart,
        float renderFogEnd,
        float textureAtlasWidthInverse,
        float textureAtlasHeightInverse,
        float subTexelOffsetX,
        float subTexelOffsetY,
        float fadeInFactor,
        int useRgbaTextureFiltering
    ) implements class_11280.class_11281 {
        /**
         * Writes std140 data in this exact order: two mat4s, the fog colour vec4, four vec2s, then
         * a float and an int. The order has to match the shader's uniform block, or fields read
         * shifted values.
         */
        public void method_71104(ByteBuffer target) {
            Std140Builder.intoBuffer(target)
                .putMat4f(projection)
                .putMat4f(modelView)
                .putVec4(fogRed, fogGreen, fogBlue, fogAlpha)
                .putVec2(environmentalFogStart, environmentalFogEnd)
                .putVec2(renderFogStart, renderFogEnd)
                .putVec2(textureAtlasWidthInverse, textureAtlasHeightInverse)
                .putVec2(subTexelOffsetX, subTexelOffsetY)
                .putFloat(fadeInFactor)
                .putInt(useRgbaTextureFiltering)
                .get();
        }
    }

    /**
     * Subtracts in integers before converting to float, which keeps precision far from the origin.
     * For example, region 512, camera block 500 and fraction 0.25 give 11.75.
     */
    private static float cameraTranslation(int chunkBlockPos, int cameraBlockPos, float cameraPos) {
        return (chunkBlockPos - cameraBlockPos) - cameraPos;
    }

    /**
     * Without multi-draw, issues one drawIndexed per command from the batch's count, first-index
     * and base-vertex arrays; otherwise packs them into one multiDrawIndexed call.
     */
    private static void drawBatch(VulkanRenderPass pass, MultiDrawBatch batch, boolean multiDraw) {
        int size = batch.size;
        if (!multiDraw) {
            for (int i = 0; i < size; i++) {
                pass.drawIndexed(MemoryUtil.memGetInt(batch.pElementCount + ((long) i << 2)), 1, firstIndex(batch, i), MemoryUtil.memGetInt(batch.pBaseVertex + ((long) i << 2)), 0);
            }
            return;
        }
        // The scratch block only grows, to exactly the batch size, and is never freed here;
        // realloc of a null address behaves like malloc on first use.
        if (size > multiDrawScratchCapacity) {
            multiDrawScratch = MemoryUtil.nmemRealloc(multiDrawScratch, (long) size * VkMultiDrawIndexedInfoEXT.SIZEOF);
            multiDrawScratchCapacity = size;
        }
        for (int i = 0; i < size; i++) {
            long command = multiDrawScratch + (long) i * VkMultiDrawIndexedInfoEXT.SIZEOF;
            MemoryUtil.memPutInt(command + VkMultiDrawIndexedInfoEXT.FIRSTINDEX, firstIndex(batch, i));
            MemoryUtil.memPutInt(command + VkMultiDrawIndexedInfoEXT.INDEXCOUNT, MemoryUtil.memGetInt(batch.pElementCount + ((long) i << 2)));
            MemoryUtil.memPutInt(command + VkMultiDrawIndexedInfoEXT.VERTEXOFFSET, MemoryUtil.memGetInt(batch.pBaseVertex + ((long) i << 2)));
        }
        // The IntBuffer length is measured in ints, so each command contributes SIZEOF/4 ints.
        pass.multiDrawIndexed(MemoryUtil.memIntBuffer(multiDrawScratch, size * (VkMultiDrawIndexedInfoEXT.SIZEOF / 4)), 1, 0, size);
    }

    private static long multiDrawScratch;
    private static int multiDrawScratchCapacity;
    /**
     * The smallest ring size in bytes; reserveIndirect never allocates less.
     */
    private static final int INDIRECT_INITIAL_SIZE = 512000;
    private static final int USAGE_INDIRECT_PARAMETERS = 1 << 9;
    private static class_11285 indirectRing;
    private static GpuBuffer.MappedView indirectView;
    /**
     * Byte offset of the next free command slot in the mapped ring; mapIndirect resets it to 0.
     */
    private static int indirectOffset;
    private static int indirectSize;

    /**
     * Writes one VkDrawIndexedIndirectCommand per batch entry at indirectOffset in the mapped
     * ring, draws that slice and advances the offset. For example, 100 commands of 20 bytes each
     * move the offset by 2000. This relies on reserveIndirect having covered the whole pass.
     */
    private static void drawBatchIndirect(VulkanRenderPass pass, MultiDrawBatch batch) {
        int size = batch.size;
        int bytes = size * VkDrawIndexedIndirectCommand.SIZEOF;
        long commands = MemoryUtil.memAddress(indirectView.data()) + indirectOffset;
        for (int i = 0; i < size; i++) {
            long command = commands + (long) i * VkDrawIndexedIndirectCommand.SIZEOF;
            MemoryUtil.memPutInt(command + VkDrawIndexedIndirectCommand.INDEXCOUNT, MemoryUtil.memGetInt(batch.pElementCount + ((long) i << 2)));
            MemoryUtil.memPutInt(command + VkDrawIndexedIndirectCommand.INSTANCECOUNT, 1);
            MemoryUtil.memPutInt(command + VkDrawIndexedIndirectCommand.FIRSTINDEX, firstIndex(batch, i));
            MemoryUtil.memPutInt(command + VkDrawIndexedIndirectCommand.VERTEXOFFSET, MemoryUtil.memGetInt(batch.pBaseVertex + ((long) i << 2)));
            MemoryUtil.memPutInt(command + VkDrawIndexedIndirectCommand.FIRSTINSTANCE, 0);
        }
        pass.drawIndexedIndirect(indirectRing.method_71119().slice(indirectOffset, bytes), size);
        indirectOffset += bytes;
    }

    /**
     * Keeps the current ring if the request fits after indirectOffset. Otherwise it closes the
     * view and ring and allocates the largest of the initial size, the request and double the old
     * size. For example, a 512000-byte ring at offset 500000 asked for 20000 bytes becomes 1024000
     * bytes.
     */
    private static void reserveIndirect(int bytes) {
        if (indirectRing != null && indirectOffset + bytes <= indirectSize) {
            return;
        }
        if (indirectRing != null) {
            indirectView.close();
            indirectRing.close();
        }
        indirectSize = Math.max(INDIRECT_INITIAL_SIZE, Math.max(bytes, indirectSize * 2));
        indirectRing = new class_11285(() -> "Sodium indirect draws", GpuBuffer.USAGE_MAP_WRITE | USAGE_INDIRECT_PARAMETERS, indirectSize);
        mapIndirect();
    }

    /**
     * Maps the whole ring and starts writing from offset 0.
     */
    private static void mapIndirect() {
        indirectView = RenderSystem.getDevice().createCommandEncoder().mapBuffer(indirectRing.method_71119(), false, true);
        indirectOffset = 0;
    }

    /**
     * Called once per frame: after ending Shine's frame and calling method_71100 on the globals
     * holder, it closes the mapped view, calls method_71121 on the ring and remaps it, so indirect
     * writes restart at offset 0.
     */
    public static void endFrame() {
        ShineVulkan.endFrame();
        if (globals08 != null) globals08.method_71100();
        if (indirectRing != null) {
            indirectView.close();
            indirectRing.method_71121();
            mapIndirect();
        }
    }

    // Element pointers are byte offsets into a 32-bit index buffer
    private static int firstIndex(MultiDrawBatch batch, int i) {
        // Entries are pointer-sized, so the index is scaled by POINTER_SHIFT; the byte offset is
        // then divided by 4. For example, an offset of 4800 gives first index 1200.
        return (int) (MemoryUtil.memGetAddress(batch.pElementPointer + ((long) i << Pointer.POINTER_SHIFT)) >> 2);
    }
}
