/* Stand-in for Sodium's ClonedChunkSection (plain). */
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ClonedChunkSection {
    public long getLastUsedTimestamp() {
        return 0L;
    }
}
