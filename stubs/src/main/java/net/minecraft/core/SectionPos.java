/* Stand-in for Minecraft's SectionPos (26.x names, plain). */
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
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
}
