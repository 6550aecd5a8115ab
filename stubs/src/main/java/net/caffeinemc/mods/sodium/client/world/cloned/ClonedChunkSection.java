/* Stand-in for Sodium's ClonedChunkSection (plain). */
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ClonedChunkSection {
    public net.minecraft.world.level.chunk.PalettedContainerRO<net.minecraft.world.level.block.state.BlockState> getBlockData() {
        return null;
    }

    public net.minecraft.core.SectionPos getPosition() {
        return null;
    }
}
