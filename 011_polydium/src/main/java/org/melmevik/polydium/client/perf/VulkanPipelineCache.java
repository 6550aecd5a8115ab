package org.melmevik.polydium.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.CRC32;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo;

import static com.mojang.logging.LogUtils.getLogger;
import static java.lang.System.arraycopy;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.lwjgl.system.MemoryUtil.memAlloc;
import static org.lwjgl.system.MemoryUtil.memFree;
import static org.lwjgl.vulkan.VK10.VK_NULL_HANDLE;
import static org.lwjgl.vulkan.VK10.VK_PIPELINE_CACHE_HEADER_VERSION_ONE;
import static org.lwjgl.vulkan.VK10.VK_SUCCESS;
import static org.lwjgl.vulkan.VK10.vkCreatePipelineCache;
import static org.lwjgl.vulkan.VK10.vkDestroyPipelineCache;
import static org.lwjgl.vulkan.VK10.vkGetPipelineCacheData;

/**
 * Keeps a VkPipelineCache across launches by saving its data on destroy and
 * loading it back on create.
 *
 * <p>File discipline (see {@link #load}):</p>
 *
 * <ul>
 *     <li>Header - the blob must start with the header size 0x20 and
 *         {@code VK_PIPELINE_CACHE_HEADER_VERSION_ONE}, read in native byte
 *         order.</li>
 *     <li>CRC32 of the blob in the first four bytes of the file, so a
 *         truncated or damaged file is rejected instead of handed to the
 *         driver.</li>
 *     <li>Replace via temp file: the data is written to a temp file and moved
 *         over the live file, so a crash mid-write does not leave a partial
 *         file.</li>
 * </ul>
 */
public final class VulkanPipelineCache {
    private static final int HEADER_SIZE = 0x20;
    private static final int CRC_SIZE = 4;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("pipelines.bin");
    }

    /** The stored pipeline-cache handle; 0 once destroyed. */
    private long handle;
    /** Pipeline creation takes the read lock, destroy takes the write lock. */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public void create(VkDevice device) {
        byte[] blob = load(file());

        ByteBuffer initial = null;
        if (blob != null) {
            initial = memAlloc(blob.length).put(0, blob);
        }
        try {
            this.handle = newCache(device, initial);
            // if the driver rejects the saved data, fall back to an empty cache
            if (this.handle == VK_NULL_HANDLE && initial != null) {
                this.handle = newCache(device, null);
            }
        } finally {
            if (initial != null) {
                memFree(initial);
            }
        }
    }

    /**
     * Creates a pipeline cache and returns its handle, or 0 when creation
     * fails.
     */
    private static long newCache(VkDevice device, ByteBuffer initialData) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer handle = stack.callocLong(1);
            VkPipelineCacheCreateInfo create = VkPipelineCacheCreateInfo.calloc(stack).sType$Default()
                    .pInitialData(initialData);
            return vkCreatePipelineCache(device, create, null, handle) == VK_SUCCESS ? handle.get(0) : VK_NULL_HANDLE;
        }
    }

    /**
     * Runs {@code original} with the stored cache handle.
     *
     * <p>Holds the read lock so concurrent pipeline creations stay parallel
     * while {@link #destroy} cannot release the cache underneath them.</p>
     */
    public int createPipelines(VkDevice device, VkGraphicsPipelineCreateInfo.Buffer createInfos, VkAllocationCallbacks allocator, LongBuffer pipelines, Operation<Integer> original) {
        Lock read = this.lock.readLock();
        read.lock();
        try {
            return original.call(device, this.handle, createInfos, allocator, pipelines);
        } finally {
            read.unlock();
        }
    }

    public void destroy(VkDevice device) {
        Lock write = this.lock.writeLock();
        write.lock();
        try {
            if (this.handle != VK_NULL_HANDLE) {
                save(device);
                vkDestroyPipelineCache(device, this.handle, null);
                this.handle = VK_NULL_HANDLE;
            }
        } finally {
            write.unlock();
        }
    }

    private void save(VkDevice device) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer size = stack.callocPointer(1);
            if (vkGetPipelineCacheData(device, this.handle, size, null) != VK_SUCCESS) {
                return;
            }
            ByteBuffer data = memAlloc((int) size.get(0));
            try {
                if (vkGetPipelineCacheData(device, this.handle, size, data) == VK_SUCCESS) {
                    byte[] blob = new byte[(int) size.get(0)];
                    data.get(0, blob);
                    save(file(), blob);
                }
            } finally {
                memFree(data);
            }
        }
    }

    /**
     * Whether the blob looks like a pipeline-cache dump: payload after the
     * 32-byte header, with the header size and header version one at their
     * offsets. Whether this device accepts it is left to the fallback in
     * {@link #create}.
     */
    private static boolean valid(byte[] blob) {
        if (blob.length <= HEADER_SIZE) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder());
        return header.getInt(0) == HEADER_SIZE && header.getInt(4) == VK_PIPELINE_CACHE_HEADER_VERSION_ONE;
    }

    /** Reads and integrity-checks the saved blob; null on any problem. */
    private static byte[] load(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            if (bytes.length <= CRC_SIZE || ByteBuffer.wrap(bytes).getInt(0) != crc(bytes)) {
                return null;
            }
            byte[] blob = Arrays.copyOfRange(bytes, CRC_SIZE, bytes.length);
            return valid(blob) ? blob : null;
        } catch (IOException | RuntimeException e) {
            // includes AccessDeniedException
            return null;
        }
    }

    private static void save(Path file, byte[] blob) {
        if (!valid(blob)) {
            return;
        }
        try {
            byte[] bytes = new byte[CRC_SIZE + blob.length];
            arraycopy(blob, 0, bytes, CRC_SIZE, blob.length);
            ByteBuffer.wrap(bytes).putInt(0, crc(bytes));
            Path directory = file.toAbsolutePath().getParent();
            Files.createDirectories(directory);
            Path temp = Files.createTempFile(directory, "pipelines", ".tmp");
            try {
                Files.write(temp, bytes);
                Files.move(temp, file, REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (IOException | RuntimeException e) {
            // includes AccessDeniedException
            getLogger().warn("Could not write pipeline cache file {}", file, e);
        }
    }

    private static int crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes, CRC_SIZE, bytes.length - CRC_SIZE);
        return (int) crc.getValue();
    }

    /** Gives access to the owner's pipeline cache. */
    public interface Holder {
        VulkanPipelineCache polydium$pipelineCache();
    }
}
