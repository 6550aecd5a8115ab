/* Stand-in for Minecraft's BlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    public BlockPos getBlockPos() {
        return null;
    }

    public BlockState getBlockState() {
        return null;
    }

    public Level getLevel() {
        return null;
    }
}
