/* Stand-in for Minecraft's BlockState (26.x names, plain). */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /**
     * Always false in this stub, even for air; in Minecraft the answer depends on the block.
     */
    public boolean isAir() {
        return false;
    }

    public boolean hasLargeCollisionShape() {
        return false;
    }

    public net.minecraft.world.level.material.FluidState getFluidState() {
        return new net.minecraft.world.level.material.FluidState(net.minecraft.world.level.material.Fluids.EMPTY);
    }
    private final Block block;

    public BlockState() {
        this(null);
    }

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public Block getBlock() {
        return block;
    }
}
