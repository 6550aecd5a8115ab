/* Stand-in for Minecraft's Player (26.x names, plain). */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    /**
     * Stays at chunk 0,0 whatever setPos does.
     */
    private net.minecraft.world.level.ChunkPos chunkPosition = new net.minecraft.world.level.ChunkPos(0, 0);

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return chunkPosition;
    }
}
