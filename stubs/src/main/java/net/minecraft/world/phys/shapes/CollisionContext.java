/* Stand-in for Minecraft's CollisionContext (26.x names, plain). */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface CollisionContext {
    VoxelShape getCollisionShape(BlockState state, Level level, BlockPos pos);
}
