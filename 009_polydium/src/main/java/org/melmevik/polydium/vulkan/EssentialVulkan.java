/*
 * Bridges calls from Essential's renderer onto the Vulkan device. Projection and depth-range
 * answers follow VulkanActive, while clears, texture copies, pixel readback and uploads each
 * record on a fresh command encoder from VulkanDevice.active. registerMixins adds a late mixin
 * config and reaches the mixin processor through IrisVulkanGate. copyFrom looks up its reflective
 * getters on first use, keeps them in static fields and reuses them on every later call.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.textures.GpuTexture;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.class_1011;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Routes Essential's GPU operations to the Vulkan backend.
 */
public final class EssentialVulkan {
    private EssentialVulkan() {
    }

    public static void registerMixins() {
        // Essential is detected by looking up its UGpuDeviceImpl class file as a resource; when it
        // is absent nothing is registered and no reflection runs.
        if (EssentialVulkan.class.getClassLoader().getResource("gg/essential/universal/render/UGpuDeviceImpl.class") == null)
            return;
        try {
            // The processor is fetched before the config is added, so if the mixin internals
            // cannot be reached the exception is thrown before the late config is registered.
            Object processor = IrisVulkanGate.processor();
            Mixins.addConfiguration("mixins.polydium.late.json");

            // Retry configs that already finished
            var transformed = processor.getClass().getDeclaredField("transformedCount");
            transformed.setAccessible(true);
            transformed.setInt(processor, 0);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure is rethrown unchecked, so startup stops instead of running on
            // without these patches.
            throw new IllegalStateException("Cannot register Essential's Vulkan patches", e);
        }
    }

    /**
     * Remaps the GUI projection's depth into [0,1] when the Vulkan backend uses that depth range.
     */
    public static ByteBuffer guiProjection(Matrix4f vulkan, ByteBuffer scratch) {
        // The remap gives z' = 0.5*z + 0.5*w, so with w = 1 a depth of -1 becomes 0 and a depth of
        // 1 stays 1; in every other case the given matrix is used unchanged.
        Matrix4f projection = VulkanActive.active && VulkanActive.zZeroToOne() ? new Matrix4f().translate(0F, 0F, .5F).scale(1F, 1F, .5F).mul(vulkan) : vulkan;
        // The matrix is written into scratch, and that same buffer is handed back.
        return projection.get(scratch);
    }

    public static boolean isZZeroToOne(boolean essential) {
        // With Vulkan inactive, the value Essential passed in is returned as it is.
        return VulkanActive.active ? VulkanActive.zZeroToOne() : essential;
    }

    // Colors arrive as 0..255 bytes and are passed on normalized to 0..1
    public static void clearColor(GpuTexture texture, byte r, byte g,
        byte b, byte a) {
        // Masking with 0xFF undoes Java's signed bytes: byte -1 becomes 255 and then 1.0, and byte
        // -128 becomes 128 and then about 0.502.
        VulkanDevice.active.createCommandEncoder().clearColorTexture(
            texture,
            new Vector4f(r & 0xFF, g & 0xFF, b & 0xFF, a & 0xFF).div(255F));
    }

    public static void clearDepth(GpuTexture texture, float depth) {
        VulkanDevice.active.createCommandEncoder().clearDepthTexture(texture, depth);
    }

    // Replays Essential's queued texture copies (GpuTexture.CopyOp), read reflectively
    public static void copyFrom(GpuTexture destination, Iterable<?> ops) {
        try {
            for (Object op : ops) {
                // The getters are looked up once, from the first op's class and class loader, and
                // reused for every later op and call, so later ops are expected to be of that same
                // class.
                if (copyOp == null) {
                    Class<?> c = op.getClass();
                    ClassLoader loader = c.getClassLoader();
                    // getUc and getMc are chained below to turn the op's source object into the
                    // GpuTexture handed to the encoder.
                    getUc = Class.forName("gg.essential.util.image.GpuTexture", false, loader).getMethod("getUc");
                    getMc = Class.forName("gg.essential.universal.render.UGpuTextureImpl", false, loader).getMethod("getMc");
                    String[] getters = {"getSrc", "getSrcX", "getSrcY", "getDestX", "getDestY", "getWidth", "getHeight"};
                    Method[] getterMethods = new Method[getters.length];
                    for (int i = 0; i < getterMethods.length; i++)
                        getterMethods[i] = c.getMethod(getters[i]);
                    copyOp = getterMethods;
                }
                int[] p = new int[7]; // unused, srcX, srcY, dstX, dstY, w, h
                // Index 0 belongs to the source getter, so the loop starts at 1 and reads the six
                // ints in the order of the getters array.
                for (int i = 1; i < p.length; i++)
                    p[i] = (int)copyOp[i].invoke(op);
                GpuTexture src = (GpuTexture)getMc.invoke(getUc.invoke(copyOp[0].invoke(op)));
                // Arguments go as mip 0, destination x and y, source x and y, then width and
                // height; e.g. p = {_,4,8,0,0,16,16} copies a 16x16 block from (4,8) in the source
                // to the destination's origin.
                VulkanDevice.active.createCommandEncoder().copyTextureToTexture(src, destination, 0, p[3], p[4], p[1], p[2], p[5], p[6]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Essential GpuTexture.CopyOp changed shape", e);
        }
    }

    /**
     * Filled together on the first copyFrom and null until then; copyOp being non-null is what
     * marks them as ready.
     */
    private static Method getUc;
    private static Method getMc;
    private static Method[] copyOp; // src, srcX, srcY, destX, destY, width, height

    public static ByteBuffer readPixelColors(GpuTexture texture, int x,
        int y, int width, int height) {
        // Four bytes per pixel, so a 2x3 region needs a 24-byte heap buffer.
        return read(texture, x, y, width, height, ByteBuffer.allocate(width * height * 4)).rewind();
    }

    public static FloatBuffer readPixelDepths(GpuTexture texture, int x,
        int y, int width, int height) {
        // Each depth is one 4-byte float in a direct buffer from BufferUtils; rewind moves back to
        // the start after read's put, so the float view covers all width*height values.
        return read(texture, x, y, width, height, BufferUtils.createByteBuffer(width * height * 4)).rewind().asFloatBuffer();
    }

    // Copies the region into a mappable buffer, waits for the GPU and reads it back
    private static ByteBuffer read(GpuTexture texture, int x, int y, int width, int height, ByteBuffer into) {
        VulkanDevice device = VulkanDevice.active;
        // The size is multiplied in long; the buffer belongs to this method and is closed in the
        // finally block whether the copy succeeds or throws.
        GpuBuffer buffer = device.createBuffer(() -> "Essential readPixels buffer", GpuBuffer.USAGE_MAP_READ | GpuBuffer.USAGE_COPY_DST, (long) width * height * 4L);
        try {
            VulkanCommandEncoder encoder = device.createCommandEncoder();
            // The empty Runnable means nothing runs when the copy finishes; the wait on the fence
            // below takes its place.
            encoder.copyTextureToBuffer(texture, buffer, 0L, () -> {
            }, 0, x, y, width, height);
            // The fence is created before submit so it covers the copy just recorded, and waiting
            // with Long.MAX_VALUE blocks until the GPU is done, so the buffer can be mapped.
            try (GpuFence fence = encoder.createFence()) {
                encoder.submit();
                fence.awaitCompletion(Long.MAX_VALUE);
            }
            // The whole buffer is mapped for reading only and copied into the target, which
            // advances its position by width*height*4 bytes.
            try (GpuBuffer.MappedView map = encoder.mapBuffer(buffer.slice(), true, false)) {
                into.put(map.data());
            }
            return into;
        } finally {
            buffer.close();
        }
    }

    public static void upload(GpuTexture texture, ByteBuffer pixels, int width, int height) {
        // The zero arguments start the write at the texture's origin, covering width by height
        // pixels read from pixels in the field_4997 format.
        VulkanDevice.active.createCommandEncoder().writeToTexture(texture, pixels, class_1011.class_1012.field_4997, 0, 0, 0, 0, width, height);
    }
}
