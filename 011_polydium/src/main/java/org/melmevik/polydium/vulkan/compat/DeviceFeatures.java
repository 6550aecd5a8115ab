/*
 * An immutable set of flags saying which optional drawing features a device supports.
 */
package org.melmevik.polydium.vulkan.compat;

public record DeviceFeatures(boolean shaderDrawParameters, boolean multiDrawDirectInterleaved, boolean multiDrawDirectSeparate, boolean multiDrawIndirect, boolean drawIndirect, boolean nonZeroFirstInstance, boolean persistentMapping) {}
