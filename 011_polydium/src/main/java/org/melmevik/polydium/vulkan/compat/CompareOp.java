/*
 * Lists the outcomes a comparison test can take, from always passing to never passing.
 */
package org.melmevik.polydium.vulkan.compat;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN_OR_EQUAL,
    GREATER_THAN,
    NEVER_PASS
}
