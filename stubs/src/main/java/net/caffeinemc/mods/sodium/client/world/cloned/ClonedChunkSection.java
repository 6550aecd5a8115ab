/* Stand-in for Sodium's ClonedChunkSection (plain). */
package net.caffeinemc.mods.sodium.client.world.cloned;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;

public class ClonedChunkSection {
    private final SectionPos position;
    private final PalettedContainerRO<BlockState> blockData;

    public ClonedChunkSection(SectionPos position, PalettedContainerRO<BlockState> blockData) {
        this.position = position;
        this.blockData = blockData;
    }

    public PalettedContainerRO<BlockState> getBlockData() {
        return blockData;
    }

    public SectionPos getPosition() {
        return position;
    }
}
