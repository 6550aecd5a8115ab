/* Stand-in for Minecraft's Display (26.x names, plain). */
package net.minecraft.world.entity;

public class Display extends Entity {
}
