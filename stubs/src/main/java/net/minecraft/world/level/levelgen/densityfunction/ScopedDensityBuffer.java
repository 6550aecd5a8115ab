/* Stand-in for Minecraft's ScopedDensityBuffer (26.x names, plain). */
package net.minecraft.world.level.levelgen.densityfunction;

public class ScopedDensityBuffer implements AutoCloseable {
    @Override
    public void close() {
    }
}
