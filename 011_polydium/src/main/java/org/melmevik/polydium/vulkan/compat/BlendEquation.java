/*
 * Holds one blend setup: a source factor, a destination factor and the operation that combines
 * them.
 */
package org.melmevik.polydium.vulkan.compat;

public record BlendEquation(BlendFactor sourceFactor, BlendFactor destFactor, BlendOp op) {}
