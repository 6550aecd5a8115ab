/* Stand-in for Minecraft's ChunkAccess (26.x names, plain). */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public abstract class ChunkAccess implements BlockGetter {
    private final LevelChunkSection[] sections;
    private final int minY;

    protected ChunkAccess(LevelChunkSection[] sections, int minY) {
        this.sections = sections;
        this.minY = minY;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return minY + sections.length * 16 - 1;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (minY >> 4);
    }
}
