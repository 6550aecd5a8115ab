/*
 * Stand-in for the game's GPU device (plain): there is no GPU here, so its timestamp queries take
 * the host's nanosecond clock at the moment a timestamp is written.
 */
package com.mojang.renderpearl.api.device;

import java.util.OptionalLong;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;

public class StandInDevice implements GpuDevice {
    @Override
    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo("Stand-in", "Stand-in host (no GPU)", "none", "none", 1.0);
    }

    @Override
    public GpuQueryPool createTimestampQueryPool(int size) {
        long[] stamps = new long[size];
        boolean[] written = new boolean[size];
        return new GpuQueryPool() {
            public void write(int query) {
                stamps[query] = System.nanoTime();
                written[query] = true;
            }

            public OptionalLong[] getValues(int query, int count) {
                OptionalLong[] out = new OptionalLong[count];
                for (int i = 0; i < count; i++) {
                    out[i] = written[query + i] ? OptionalLong.of(stamps[query + i]) : OptionalLong.empty();
                }
                return out;
            }

            public void close() {
            }
        };
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return (pool, query) -> pool.write(query);
    }
}
