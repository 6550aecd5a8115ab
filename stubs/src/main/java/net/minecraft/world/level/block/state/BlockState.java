/* Stand-in for Minecraft's BlockState (26.x names, plain). */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private Block block;

    public Block getBlock() {
        return block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }
}
