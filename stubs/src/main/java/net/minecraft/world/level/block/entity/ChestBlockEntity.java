/* Stand-in for Minecraft's ChestBlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    /**
     * Takes a level; Minecraft's does not.
     */
    public ChestBlockEntity(BlockPos pos, BlockState state, Level level) {
        super(pos, state, level);
    }
}
