/* Stand-in for Minecraft's BlockGetter (26.x names, plain). */
package net.minecraft.world.level;

public interface BlockGetter {

    default net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return null;
    }
}
