/* Stand-in for Sodium's CullTask (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.async;

public class CullTask {
    public int getFrame() {
        return 0;
    }
}
