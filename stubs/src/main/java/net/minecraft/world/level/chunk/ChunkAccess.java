/* Stand-in for Minecraft's ChunkAccess (26.x names, plain). */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/**
 * A concrete chunk whose getBlockState gives null, unlike Minecraft's abstract ChunkAccess.
 */
public class ChunkAccess implements net.minecraft.world.level.BlockGetter {
    private final int minY;

    private final LevelChunkSection[] sections;

    public ChunkAccess(int minY, LevelChunkSection[] sections) {
        this.minY = minY;
        this.sections = sections;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return minY + sections.length * 16 - 1;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (minY >> 4);
    }

    protected ChunkAccess(LevelChunkSection[] sections, int minY) {
        this.sections = sections;
        this.minY = minY;
    }
}
