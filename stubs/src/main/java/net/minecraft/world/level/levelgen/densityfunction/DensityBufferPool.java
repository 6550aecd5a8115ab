/* Stand-in for Minecraft's DensityBufferPool (26.x names, plain). */
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityBufferPool implements DensityBufferArena {
    public void garbageCollect() {
    }
}
