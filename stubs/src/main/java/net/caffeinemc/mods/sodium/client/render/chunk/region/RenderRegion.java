/* Stand-in for Sodium's RenderRegion (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;

public class RenderRegion {
    public static long key(int x, int y, int z) {
        return 0L;
    }

    public void update(CommandList commandList) {
    }

    public boolean isEmpty() {
        return true;
    }

    public void delete(CommandList commandList) {
    }

    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }

    public int getZ() {
        return 0;
    }
}
