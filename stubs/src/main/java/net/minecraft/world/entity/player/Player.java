/* Stand-in for Minecraft's Player (26.x names, plain). */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
}
