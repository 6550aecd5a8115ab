/* Stand-in for Minecraft's LevelChunk (26.x names, plain). */
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(int minY, LevelChunkSection[] sections) {
        super(minY, sections);
    }
    public LevelChunk(LevelChunkSection[] sections, int minY) {
        super(sections, minY);
    }
}
