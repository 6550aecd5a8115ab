/* Stand-in for Minecraft's EnderChestBlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

public class EnderChestBlockEntity {
}
