/*
 * Holds a single constant flag; Boolean.getBoolean is true only when the system property equals
 * true, ignoring case.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

/**
 * Enables the GPU timestamp profiler. Read once from the {@code polydium.gpuProfiler} system property at class load.
 */
public final class GpuProfileFlag {
    public static final boolean ENABLED = Boolean.getBoolean("polydium.gpuProfiler");

    private GpuProfileFlag() {
    }
}
