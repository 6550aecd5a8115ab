/* Stand-in for Minecraft's DeviceFeatures (26.x names, plain). */
package com.mojang.renderpearl.api.device;

public class DeviceFeatures {
    public boolean persistentMapping() {
        return false;
    }

    public boolean multiDrawIndirect() {
        return false;
    }
}
