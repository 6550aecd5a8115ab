/* Stand-in for Minecraft's EnderChestBlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {
    /**
     * Takes a level; Minecraft's does not.
     */
    public EnderChestBlockEntity(BlockPos pos, BlockState state, Level level) {
        super(pos, state, level);
    }
}
