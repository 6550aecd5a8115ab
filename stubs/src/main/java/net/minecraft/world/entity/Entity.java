/* Stand-in for Minecraft's Entity (26.x names, plain). */
package net.minecraft.world.entity;

public class Entity {
}
