/* Stand-in for Minecraft's ResourceKey (26.x names, plain). */
package net.minecraft.resources;

public class ResourceKey<T> {
}
