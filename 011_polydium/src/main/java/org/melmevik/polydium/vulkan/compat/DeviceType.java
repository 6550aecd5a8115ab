/*
 * Sorts devices into physical kinds, with OTHER covering anything else.
 */
package org.melmevik.polydium.vulkan.compat;

public enum DeviceType {
    OTHER,
    INTEGRATED,
    DISCRETE,
    VIRTUAL,
    CPU
}
