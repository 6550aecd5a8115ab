/* Stand-in for the back-ported Vulkan backend's DeviceInfo (a renderer: plain). */
package org.melmevik.polydium.vulkan.compat;

public record DeviceInfo(double timestampPeriod) {

    public DeviceFeatures features() {
        return null;
    }
}
