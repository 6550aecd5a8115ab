/* Stand-in for Minecraft's ResourceManagerReloadListener (26.x names, plain). */
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
}
