/* Stand-in for Minecraft's DynamicGpuDataStorage (26.x names, plain). */
package net.minecraft.client.renderer;

public class DynamicGpuDataStorage {

    public static class DynamicGpuData {
    }
}
