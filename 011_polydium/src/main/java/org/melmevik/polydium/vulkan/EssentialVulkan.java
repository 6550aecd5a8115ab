package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.textures.GpuTexture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.class_1011;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Runs Essential's rendering calls on the Vulkan backend. Callers stay free of
 * Essential types.
 */
public final class EssentialVulkan {
    private EssentialVulkan() {
    }

    /**
     * Registers the late Essential patches when Essential's
     * {@code UGpuDeviceImpl} is present.
     */
    public static void registerMixins() {
        Class<EssentialVulkan> self = EssentialVulkan.class;
        if (self.getClassLoader().getResource("gg/essential/universal/render/UGpuDeviceImpl.class") == null) {
            return;
        }

        // After adding the config, the processor's transformed-class count is
        // reset to zero.
        try {
            Object processor = IrisVulkanGate.processor();
            Mixins.addConfiguration("mixins.polydium.late.json");
            Field count = processor.getClass().getDeclaredField("transformedCount");
            count.setAccessible(true);
            count.setInt(processor, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register Essential's Vulkan patches", e);
        }
    }

    /**
     * Writes the GUI projection into the buffer, remapping clip depth from
     * [-1, 1] to [0, 1] when the active Vulkan device uses zero-to-one depth.
     */
    public static ByteBuffer guiProjection(Matrix4f matrix, ByteBuffer buffer) {
        Matrix4f projection = VulkanActive.active && VulkanActive.zZeroToOne()
                ? new Matrix4f().translate(0.0F, 0.0F, 0.5F).scale(1.0F, 1.0F, 0.5F).mul(matrix)
                : matrix;
        return projection.get(buffer);
    }

    /**
     * Whether clip depth is zero-to-one: the Vulkan device's answer while
     * Vulkan is active, otherwise the value handed in.
     */
    public static boolean isZZeroToOne(boolean essential) {
        return VulkanActive.active ? VulkanActive.zZeroToOne() : essential;
    }

    /**
     * Clears to the given color, reading each byte as unsigned.
     */
    public static void clearColor(GpuTexture texture, byte red, byte green, byte blue, byte alpha) {
        VulkanDevice.active.createCommandEncoder().clearColorTexture(texture,
                new Vector4f(red & 0xFF, green & 0xFF, blue & 0xFF, alpha & 0xFF).div(255.0f));
    }

    public static void clearDepth(GpuTexture texture, float depth) {
        VulkanDevice.active.createCommandEncoder().clearDepthTexture(texture, depth);
    }

    /**
     * Runs Essential's texture copy operations; their accessors are looked up
     * reflectively on first use.
     */
    public static void copyFrom(GpuTexture destination, Iterable<?> sources) {
        try {
            for (Object op : sources) {
                if (copyOp == null) {
                    Class<?> type = op.getClass();
                    ClassLoader loader = type.getClassLoader();
                    getUc = Class.forName("gg.essential.util.image.GpuTexture", false, loader).getMethod("getUc");
                    getMc = Class.forName("gg.essential.universal.render.UGpuTextureImpl", false, loader).getMethod("getMc");
                    String[] names = {"getSrc", "getSrcX", "getSrcY", "getDestX", "getDestY", "getWidth", "getHeight"};
                    Method[] getters = new Method[names.length];
                    for (int i = 0; i < names.length; i++) {
                        getters[i] = type.getMethod(names[i]);
                    }
                    copyOp = getters;
                }

                int[] v = new int[7];
                for (int i = 1; i < 7; i++) {
                    v[i] = (int) copyOp[i].invoke(op);
                }
                GpuTexture source = (GpuTexture) getMc.invoke(getUc.invoke(copyOp[0].invoke(op)));
                VulkanDevice.active.createCommandEncoder()
                        .copyTextureToTexture(source, destination, 0, v[3], v[4], v[1], v[2], v[5], v[6]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Essential GpuTexture.CopyOp changed shape", e);
        }
    }

    /**
     * Reads back a region of the texture through a staging buffer, waiting for
     * the copy to finish.
     */
    public static ByteBuffer readPixelColors(GpuTexture texture, int x, int y, int width, int height) {
        return read(texture, x, y, width, height, ByteBuffer.allocate(width * height * 4)).rewind();
    }

    public static FloatBuffer readPixelDepths(GpuTexture texture, int x, int y, int width, int height) {
        return read(texture, x, y, width, height, BufferUtils.createByteBuffer(width * height * 4)).rewind().asFloatBuffer();
    }

    private static ByteBuffer read(GpuTexture texture, int x, int y, int width, int height, ByteBuffer out) {
        VulkanDevice device = VulkanDevice.active;
        GpuBuffer buffer = device.createBuffer(() -> "Essential readPixels buffer", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ, (long) width * height * 4L);
        try {
            VulkanCommandEncoder encoder = device.createCommandEncoder();
            encoder.copyTextureToBuffer(texture, buffer, 0L, () -> {
            }, 0, x, y, width, height);
            try (GpuFence fence = encoder.createFence()) {
                encoder.submit();
                fence.awaitCompletion(Long.MAX_VALUE);
            }
            try (GpuBuffer.MappedView view = encoder.mapBuffer(buffer.slice(), true, false)) {
                out.put(view.data());
            }
            return out;
        } finally {
            buffer.close();
        }
    }

    /**
     * Uploads the full width by height region to the base level at the origin.
     */
    public static void upload(GpuTexture texture, ByteBuffer pixels, int width, int height) {
        VulkanDevice.active.createCommandEncoder().writeToTexture(texture, pixels, class_1011.class_1012.field_4997, 0, 0, 0, 0, width, height);
    }
    private static Method[] copyOp;
    private static Method getUc;
    private static Method getMc;
}
