/* Stand-in for Minecraft's Item (26.x names, plain). */
package net.minecraft.world.item;

public class Item {
}
