/* Stand-in for Minecraft's renderpearl DeviceInfo (plain). */
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String backendName, String name, String vendorName, String driverInfo, double timestampPeriod) {
    public DeviceFeatures features() {
        return new DeviceFeatures();
    }
}
