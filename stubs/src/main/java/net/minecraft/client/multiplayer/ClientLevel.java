/* Stand-in for Minecraft's ClientLevel (26.x names, plain). */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public int getMinY() {
        return -64;
    }
}
