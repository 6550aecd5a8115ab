/* Stand-in for Minecraft's LivingEntity (26.x names, plain). */
package net.minecraft.world.entity;

public class LivingEntity {
}
