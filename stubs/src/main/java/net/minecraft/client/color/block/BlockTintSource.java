/* Stand-in for Minecraft's BlockTintSource (26.x names, plain). */
package net.minecraft.client.color.block;

public interface BlockTintSource {
}
