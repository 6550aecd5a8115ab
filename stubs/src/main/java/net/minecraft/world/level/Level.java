/* Stand-in for Minecraft's Level (26.x names, plain). */
package net.minecraft.world.level;

public class Level {

    public boolean isDebug() {
        return false;
    }

    public net.minecraft.world.level.BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return null;
    }
}
