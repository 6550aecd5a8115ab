/* Stand-in for Minecraft's blaze3d DeviceInfo (26.x names, the blaze3d.vulkan generation; plain). */
package com.mojang.blaze3d.systems;

public record DeviceInfo(String name, String vendorName, String driverInfo, Limits limits) {
    public record Limits(int maxTextureSize) {
    }
}
