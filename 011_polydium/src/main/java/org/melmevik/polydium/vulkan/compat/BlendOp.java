/*
 * Lists the ways a blend combines its source and destination terms.
 */
package org.melmevik.polydium.vulkan.compat;

public enum BlendOp {
    ADD,
    SUBTRACT,
    REVERSE_SUBTRACT,
    MIN,
    MAX
}
