/* Stand-in for Minecraft's PreferredGraphicsApi (plain). */
package net.minecraft.client;

public enum PreferredGraphicsApi {
    DEFAULT, OPENGL, VULKAN
}
