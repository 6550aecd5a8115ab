/* Stand-in for Minecraft's EntityEquipment (26.x names, plain). */
package net.minecraft.world.entity;

public class EntityEquipment {
}
