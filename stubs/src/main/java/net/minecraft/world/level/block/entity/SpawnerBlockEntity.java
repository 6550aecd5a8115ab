/* Stand-in for Minecraft's SpawnerBlockEntity (26.x names, plain). */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state, Level level) {
        // Takes a level; Minecraft's does not.
        super(pos, state, level);
    }

    public BaseSpawner getSpawner() {
        return spawner;
    }
}
