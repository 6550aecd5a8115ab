/* Stand-in for Minecraft's ChestBlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
