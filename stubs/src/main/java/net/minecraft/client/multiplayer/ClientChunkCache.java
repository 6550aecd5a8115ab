/* Stand-in for Minecraft's ClientChunkCache (26.x names, plain). */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunk(x, z, load);
    }

    /**
     * Always null here; Minecraft returns loaded chunks.
     */
    public LevelChunk getChunk(int x, int z, boolean load) {
        return null;
    }
}
