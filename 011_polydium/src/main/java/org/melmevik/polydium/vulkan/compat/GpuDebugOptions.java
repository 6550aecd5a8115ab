/*
 * Debug settings given to GpuBackend.createDevice: the log level, whether logs are synchronous,
 * and whether labels are used.
 */
package org.melmevik.polydium.vulkan.compat;

public record GpuDebugOptions(int logLevel, boolean synchronousLogs, boolean useLabels) {}
