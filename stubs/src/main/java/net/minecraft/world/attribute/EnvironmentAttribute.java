/* Stand-in for Minecraft's EnvironmentAttribute (26.x names, plain). */
package net.minecraft.world.attribute;

public class EnvironmentAttribute<T> {
}
