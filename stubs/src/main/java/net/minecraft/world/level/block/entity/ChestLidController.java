/* Stand-in for Minecraft's ChestLidController (26.x names, plain). */
package net.minecraft.world.level.block.entity;

public class ChestLidController {
}
