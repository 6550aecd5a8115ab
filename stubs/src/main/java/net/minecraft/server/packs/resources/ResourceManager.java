/* Stand-in for Minecraft's ResourceManager (26.x names, plain). */
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
