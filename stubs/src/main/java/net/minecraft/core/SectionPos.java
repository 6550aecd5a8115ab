/* Stand-in for Minecraft's SectionPos (26.x names, plain). */
package net.minecraft.core;

public class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    public SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
