/* Stand-in for Minecraft's BlockState (26.x names, plain). */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean hasLargeCollisionShape() {
        return false;
    }

    public boolean isAir() {
        return false;
    }
}
