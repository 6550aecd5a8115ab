/* Stand-in for Minecraft's ItemModelGenerator (26.x names, plain). */
package net.minecraft.client.resources.model.cuboid;

public class ItemModelGenerator {
}
