/* Stand-in for Minecraft's ServerChunkCache (26.x names, plain). */
package net.minecraft.server.level;

public class ServerChunkCache {
    public net.minecraft.server.level.ServerLevel getLevel() {
        return null;
    }
}
