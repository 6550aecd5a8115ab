/* Stand-in for Minecraft's Block (26.x names, plain). */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState();

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
