/* Stand-in for Minecraft's BlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
