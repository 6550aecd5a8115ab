/* Stand-in for Minecraft's TagKey (26.x names, plain). */
package net.minecraft.tags;

public record TagKey<T>(String location) {
}
