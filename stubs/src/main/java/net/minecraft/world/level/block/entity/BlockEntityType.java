/* Stand-in for Minecraft's BlockEntityType (26.x names, plain). */
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
}
