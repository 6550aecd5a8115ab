/* Stand-in for Minecraft's Entity (1.21.x intermediary names, plain). */
package net.minecraft.world.entity;

public class Entity {
}
