/* Stand-in for Minecraft's PlayerEquipment (26.x names, plain). */
package net.minecraft.world.entity.player;

public class PlayerEquipment {
}
