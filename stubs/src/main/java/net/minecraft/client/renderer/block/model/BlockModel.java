/* Stand-in for Minecraft's BlockModel (26.x names, plain). */
package net.minecraft.client.renderer.block.model;

public interface BlockModel {
}
