/* Stand-in for Minecraft's ItemTransform (26.x names, plain). */
package net.minecraft.client.resources.model.cuboid;

public class ItemTransform {
}
