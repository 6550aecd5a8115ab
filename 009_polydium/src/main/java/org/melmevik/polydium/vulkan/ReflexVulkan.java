/*
 * Stands in for the GL timer-query calls, using one Vulkan timestamp query pool when VulkanActive
 * reports Vulkan and forwarding to GL otherwise. Query ids map to pool slots as id - 1, and
 * results come back converted to nanoseconds. The current GPU time is estimated from a calibration
 * against System.nanoTime() that is refreshed at most once a second.
 */
package org.melmevik.polydium.vulkan;

import java.util.OptionalLong;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.melmevik.polydium.vulkan.compat.GpuQueryPool;

public final class ReflexVulkan {
    private ReflexVulkan() {
    }

    private static final int QUERIES = 256;
    private static final long RECALIBRATE_NS = 1_000_000_000L;
    private static GpuQueryPool pool;
    private static int nextQuery;
    private static long calibratedHostNs;
    private static long calibratedGpuNs;

    public static int glGenQueries() {
        if (!VulkanActive.active)
            return GL32C.glGenQueries();

        // The pool is created on the first id request, so the other Vulkan paths expect
        // glGenQueries to have run first.
        if (pool == null) pool = VulkanDevice.active.createTimestampQueryPool(QUERIES);
        int slot = nextQuery;
        // Slots are handed out in a ring: after slot 255 comes slot 0 again, so id 256 is followed
        // by id 1 and each id comes back every 256 requests.
        nextQuery = (nextQuery + 1) % QUERIES;
        return slot + 1; // 0 is the "no query" id
    }

    public static void glDeleteQueries(int id) {
        if (!VulkanActive.active)
            GL32C.glDeleteQueries(id);
    }

    public static void glQueryCounter(int id, int target) {
        if (!VulkanActive.active) {
            GL33C.glQueryCounter(id, target);
            return;
        }
        // Ids are one above pool slots, so id 1 writes slot 0.
        VulkanDevice.active.createCommandEncoder().writeTimestamp(pool, id - 1);
    }

    public static long glGetQueryObjecti64(int id, int pname) {
        if (!VulkanActive.active)
            return GL33C.glGetQueryObjecti64(id, pname);

        OptionalLong value = pool.getValue(id - 1);
        // Availability: whether the timestamp has been written yet
        if (pname == GL33C.GL_QUERY_RESULT_AVAILABLE) return value.isPresent() ? 1 : 0;
        // A timestamp not yet written reads as 0; a written one is scaled to nanoseconds.
        return value.isPresent() ? toNs(value.getAsLong()) : 0;
    }

    public static void glGetInteger64v(int pname, long[] data) {
        if (!VulkanActive.active) {
            GL33C.glGetInteger64v(pname, data);
            return;
        }
        // Publish the calibration's GPU-side estimate, recalibrated at most
        // once a second and advanced with System.nanoTime() in between
        long now = System.nanoTime();
        if (calibratedHostNs == 0L || now - calibratedHostNs >= RECALIBRATE_NS) {
            calibratedGpuNs = toNs(VulkanDevice.active.getTimestampNow());
            calibratedHostNs = now = System.nanoTime();
        }
        // Example: calibrated at host time 10.0 s with GPU time 50.0 s, a call at host time 10.4 s
        // reports 50.4 s.
        data[0] = calibratedGpuNs + (now - calibratedHostNs);
    }

    public static void glGetQueryiv(int target, int pname, int[] params) {
        if (!VulkanActive.active) {
            GL33C.glGetQueryiv(target, pname, params);
            return;
        }
        // Timestamp counter bits
        params[0] = 64;
    }

    public static void glFinish() {
        if (!VulkanActive.active)
            GL33C.glFinish();
        // No-op under Vulkan
    }

    // timestampPeriod is nanoseconds per device tick
    private static long toNs(long deviceTicks) {
        // Example: with a period of 2.5, 1000 ticks become 2500 ns; the product is taken in double
        // and then rounded.
        return Math.round(deviceTicks * (double)VulkanDevice.active.getDeviceInfo().timestampPeriod());
    }
}
