/*
 * Checks ReflexVulkan's emulation of GL timer queries against a test VulkanDevice: the query ids
 * it hands out, results read from the device's timestamp pool, the counter width, and the
 * calibrated timestamp. The test sets the static VulkanActive.active and VulkanDevice.active
 * before any ReflexVulkan call, so those calls reach this device, and it leaves them set
 * afterwards.
 */
package org.melmevik.polydium.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;
import org.melmevik.polydium.vulkan.compat.DeviceInfo;
import org.melmevik.polydium.vulkan.compat.GpuQueryPool;

class ReflexVulkanTest {
    /** A device whose timestamps tick 2.5 ns each and whose pool holds one written query, slot 0. */
    static final class Device extends VulkanDevice {
        /**
         * Current GPU clock in device ticks, returned by getTimestampNow; the test raises it to
         * show that the clock is not read again.
         */
        long now = 4000;

        @Override
        public GpuQueryPool createTimestampQueryPool(int size) {
            return new GpuQueryPool() {
                public int size() {
                    return size;
                }

                public OptionalLong getValue(int queryIndex) {
                    return queryIndex == 0 ? OptionalLong.of(1000) : OptionalLong.empty();
                }

                public OptionalLong[] getValues(int firstQueryIndex, int queryCount) {
                    throw new UnsupportedOperationException();
                }

                public void close() {
                }
            };
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            return new DeviceInfo(2.5);
        }

        @Override
        public long getTimestampNow() {
            return now;
        }
    }

    @Test
    void timerQueriesRunOnTheVulkanPool() {
        Device device = new Device();
        VulkanActive.active = true;
        VulkanDevice.active = device;

        // Ids are pool slots plus one, handed out in a ring of 256.
        assertEquals(1, ReflexVulkan.glGenQueries());
        for (int id = 2; id <= 256; id++) assertEquals(id, ReflexVulkan.glGenQueries());
        assertEquals(1, ReflexVulkan.glGenQueries());

        assertEquals(1, ReflexVulkan.glGetQueryObjecti64(1, GL33C.GL_QUERY_RESULT_AVAILABLE));
        // Id 1 reads slot 0, whose 1000 ticks at 2.5 ns each give 2500 ns.
        assertEquals(2500, ReflexVulkan.glGetQueryObjecti64(1, GL33C.GL_QUERY_RESULT));
        // Slot 1 has no written value, so it reports not available and a result of 0.
        assertEquals(0, ReflexVulkan.glGetQueryObjecti64(2, GL33C.GL_QUERY_RESULT_AVAILABLE));
        assertEquals(0, ReflexVulkan.glGetQueryObjecti64(2, GL33C.GL_QUERY_RESULT));

        int[] bits = new int[1];
        // A 64-bit counter width tells the caller that timestamps never wrap in practice.
        ReflexVulkan.glGetQueryiv(GL33C.GL_TIMESTAMP, GL33C.GL_QUERY_COUNTER_BITS, bits);
        assertEquals(64, bits[0]);

        // The GPU clock is read once, then advanced by the host clock until a second has passed.
        long[] time = new long[1];
        ReflexVulkan.glGetInteger64v(GL33C.GL_TIMESTAMP, time);
        // 4000 ticks times 2.5 ns is 10000 ns; the 100 ms margin allows for host time that passes
        // between calibration and this read.
        assertTrue(Math.abs(time[0] - 10_000) < 100_000_000L, "calibrated: " + time[0]);
        // 400,000,000 ticks is exactly one second at 2.5 ns, so a fresh read of the device clock
        // would give about 1,000,000,000 ns, which the next check rules out.
        device.now = 400_000_000;
        ReflexVulkan.glGetInteger64v(GL33C.GL_TIMESTAMP, time);
        assertTrue(time[0] < 500_000_000L, "not recalibrated within the second: " + time[0]);
    }
}
