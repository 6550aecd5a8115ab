/*
 * Flags for backend quirks that callers can check before using slow buffer writes or anisotropic
 * filtering.
 */
package org.melmevik.polydium.vulkan.compat;

public record HintsAndWorkarounds(boolean writeToBufferIsSlow, boolean anisotropyHasKnownIssues) {}
