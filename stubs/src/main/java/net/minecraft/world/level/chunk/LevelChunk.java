/* Stand-in for Minecraft's LevelChunk (26.x names, plain). */
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.HashMap<>();

    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public LevelChunk(int minY, LevelChunkSection[] sections) {
        super(minY, sections);
    }
    public LevelChunk(LevelChunkSection[] sections, int minY) {
        super(sections, minY);
    }
}
