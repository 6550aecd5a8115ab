/* Stand-in for Minecraft's Resource (26.x names, plain). */
package net.minecraft.server.packs.resources;

public record Resource(String sourcePackId) {
}
