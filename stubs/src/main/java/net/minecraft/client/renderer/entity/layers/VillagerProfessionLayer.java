/* Stand-in for Minecraft's VillagerProfessionLayer (26.x names, plain). */
package net.minecraft.client.renderer.entity.layers;

public class VillagerProfessionLayer {
}
