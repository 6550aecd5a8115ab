/* Stand-in for Minecraft's FontDescription (26.x names, plain). */
package net.minecraft.network.chat;

public interface FontDescription {
    FontDescription DEFAULT = new Resource("minecraft:default");

    /* A font named by its resource id. */
    record Resource(String id) implements FontDescription {
    }
}
