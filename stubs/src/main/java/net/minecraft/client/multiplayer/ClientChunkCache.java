/* Stand-in for Minecraft's ClientChunkCache (26.x names, plain). */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return null;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return null;
    }
}
