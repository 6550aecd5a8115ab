/* Stand-in for Minecraft's DynamicGpuDataStorageMapped (26.x names, plain). */
package net.minecraft.client.renderer;

public class DynamicGpuDataStorageMapped {
}
