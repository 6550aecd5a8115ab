/*
 * Wraps a few GPU tasks for a map renderer: mipmap generation, texture upload and readback, submit
 * and wait, a byte-order colour codec, and cache version numbers that depend on
 * VulkanActive.active. Readback depends on finish, which submits queued commands and then blocks
 * on a fence, so the copy is done before the buffer is mapped. putColour and getColour share one
 * byte layout, so what one writes the other reads back unchanged.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import net.minecraft.class_1011;
import net.minecraft.class_10799;

/**
 * Backend-specific functionality.
 */
public final class XaeroVulkan {

    private XaeroVulkan() {
    }

    /**
     * Builds the mip chain in order, because level i samples level i-1 and that level must already
     * be filled. A texture with one mip level skips the loop and is left as it is.
     */
    public static void generateMipmaps(GpuTexture texture) {
        var gpuDevice = RenderSystem.getDevice();
        var sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);

        // Each mip level is drawn from the level above it.
        for (var i = 1; i < texture.getMipLevels(); i++) {
            // Both views and the pass are closed at the end of each iteration, before the next
            // level reads the one just drawn.
            try (var view = gpuDevice.createTextureView(texture, i - 1, 1);
                 var target = gpuDevice.createTextureView(texture, i, 1);
                 var pass = gpuDevice.createCommandEncoder().createRenderPass(() -> "Xaero mipmap", target, OptionalInt.empty())) {
                pass.setPipeline(class_10799.field_57928);
                RenderSystem.bindDefaultUniforms(pass);
                pass.bindTexture("InSampler", view, sampler);
                // Draws three vertices with no vertex buffer bound in this pass, sampling the
                // source level through InSampler.
                pass.draw(0, 3);
            }
        }
    }

    public static void copyBufferToTexture(GpuBuffer buffer, GpuTexture texture, int x, int y, int width, int height) {
        // Source and destination both use the same x, y, width and height, so the buffer's layout
        // must match the texture region.
        VulkanDevice.active.createCommandEncoder()
                .copyBufferToTexture(buffer.slice(), x, y, width, height, texture, x, y, width, height, 0, 0);
    }

    public static void writeToTexture(GpuTexture texture, ByteBuffer colours, int width, int height) {
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(texture, colours, class_1011.class_1012.field_4997, 0, 0, 0, 0, width, height);
    }

    public static void submit() {
        VulkanDevice.active.createCommandEncoder().submit();
    }

    public static void finish() {
        // Waits with no time limit, so the calling thread stays blocked until the GPU signals the
        // fence; try-with-resources then closes the fence.
        try (var fence = RenderSystem.getDevice().createCommandEncoder().createFence()) {
            submit();
            fence.awaitCompletion(Long.MAX_VALUE);
        }
    }

    public static void downloadToBgra(GpuTexture texture, ByteBuffer out) {
        var gpuDevice = RenderSystem.getDevice();
        // Readback size is level-0 width × height × 4 bytes; for example, 256×256 gives 262144
        // bytes. out must hold at least that many bytes.
        var size = texture.getWidth(0) * texture.getHeight(0) * 4;
        try (var buffer = gpuDevice.createBuffer(() -> "Xaero export readback", GpuBuffer.USAGE_MAP_READ | GpuBuffer.USAGE_COPY_DST, size)) {
            gpuDevice.createCommandEncoder().copyTextureToBuffer(texture, buffer, 0, () -> {}, 0);
            // The copy has to complete before the mapped bytes are read; without finish the buffer
            // could still hold old data.
            XaeroVulkan.finish();
            try (var mapped = gpuDevice.createCommandEncoder().mapBuffer(buffer, true, false)) {
                var data = mapped.data();
                // Swaps the first and third byte of each 4-byte pixel and keeps the other two in
                // place. The writes use absolute indices, so out's position does not move.
                for (var i = 0; i < size; i += 4)
                    out.put(i, data.get(i + 2))
                            .put(i + 1, data.get(i + 1))
                            .put(i + 2, data.get(i))
                            .put(i + 3, data.get(i + 3));
            }
        }
    }

    public static ByteBuffer putColour(ByteBuffer buffer, int pos, int colour) {
        // Writes bits 8–15, 16–23 and 24–31 to pos, pos+1 and pos+2, and the low byte to pos+3;
        // 0x11223344 is stored as 33 22 11 44.
        return buffer.put(pos, (byte) (colour >> 8)).put(pos + 1, (byte) (colour >> 16)).put(pos + 2, (byte) (colour >> 24)).put(pos + 3, (byte) colour);
    }

    public static int getColour(ByteBuffer buffer, int pos) {
        // Reverses putColour; reading 33 22 11 44 gives back 0x11223344. Masking with 0xff stops
        // negative bytes from sign-extending into the higher bits.
        return (buffer.get(pos + 2) & 0xff) << 24 |
               (buffer.get(pos + 1) & 0xff) << 16 |
               (buffer.get(pos) & 0xff) << 8 |
               (buffer.get(pos + 3) & 0xff);
    }

    public static int cacheVersion() {
        return VulkanActive.active ? 0x30019 : 0x20018;
    }

    public static int cacheMajor() {
        return VulkanActive.active ? 3 : 2;
    }

    public static int cacheMinor() {
        return VulkanActive.active ? 25 : 24;
    }

    /**
     * When VulkanActive.active is set, saves with a major version below 3 (the value of
     * cacheMajor) are ignored. Otherwise nothing is ignored.
     */
    public static boolean ignoreCache(int majorSaveVersion) {
        return VulkanActive.active && (majorSaveVersion < 3);
    }
}
