/* Stand-in for Minecraft's TrappedChestBlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TrappedChestBlockEntity extends ChestBlockEntity {
    /**
     * Takes a level; Minecraft's does not.
     */
    public TrappedChestBlockEntity(BlockPos pos, BlockState state, Level level) {
        super(pos, state, level);
    }
}
