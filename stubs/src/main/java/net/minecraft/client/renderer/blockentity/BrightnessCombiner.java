/* Stand-in for Minecraft's BrightnessCombiner (26.x names, plain). */
package net.minecraft.client.renderer.blockentity;

public class BrightnessCombiner {
}
