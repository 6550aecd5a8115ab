/* Stand-in for Minecraft's FontDescription (26.x names, plain). */
package net.minecraft.network.chat;

public class FontDescription {

    public static class Resource {
    }
}
