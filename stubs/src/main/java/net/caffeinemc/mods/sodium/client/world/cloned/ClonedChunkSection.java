/* Stand-in for Sodium's ClonedChunkSection (plain). */
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.class_7522;
import net.minecraft.class_4076;
import net.minecraft.class_2680;

public class ClonedChunkSection {
    public long getLastUsedTimestamp() {
        return 0L;
    }

    public class_7522<class_2680> getBlockData() {
        return null;
    }

    public class_4076 getPosition() {
        return null;
    }
}
