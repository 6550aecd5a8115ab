/*
 * Unchecked, so a lost device can be raised from any render call without a throws clause.
 */
package org.melmevik.polydium.vulkan.compat;

public class GpuDeviceLossException extends RuntimeException {
    public GpuDeviceLossException(String reason) {
        super(reason);
    }
}
