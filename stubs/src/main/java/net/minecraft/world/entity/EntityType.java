/* Stand-in for Minecraft's EntityType (26.x names, plain). */
package net.minecraft.world.entity;

public class EntityType {
}
