/* Stand-in for Minecraft's Level (26.x names, plain). */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public boolean isDebug() {
        return false;
    }

    /**
     * Null here and below for any chunk, block or fluid.
     */
    public net.minecraft.world.level.BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return null;
    }

    public boolean isClientSide() {
        return true;
    }
    public BlockState getBlockState(BlockPos pos) {
        return null;
    }

    public FluidState getFluidState(BlockPos pos) {
        return null;
    }

    public int getMinY() {
        return 0;
    }
}
