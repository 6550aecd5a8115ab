/*
 * Culls a water or lava block only when all six neighbours hold the same fluid and no Fabric
 * rendering override is registered for it. Neighbours are looked up through the caller's mutable
 * position, so no positions are allocated while testing.
 */
package org.melmevik.polydium.client.perf;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Decides when a fluid block is fully surrounded by the same fluid, so every face of it is culled.
 */
public final class EnclosedFluid {
    private static final Direction[] NEIGHBORS = {
            Direction.UP, Direction.DOWN, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    private EnclosedFluid() {}

    /**
     * @return {@code true} when {@code fluidState} is water or lava without a rendering override and
     * all six neighbours are the same fluid.
     */
    public static boolean enclosed(BlockGetter level, BlockPos pos, FluidState fluidState, BlockPos.MutableBlockPos scratch) {
        Fluid fluid = fluidState.getType();
        // isSame is used so that the source and flowing forms of one fluid count as the same
        // fluid.
        if (!(fluid.isSame(Fluids.WATER) || fluid.isSame(Fluids.LAVA))) {
            return false;
        }

        // An API override draws its own geometry, which the neighbour test says nothing about.
        if (FluidRenderingRegistry.getOverride(fluid) != null) {
            return false;
        }

        for (Direction direction : NEIGHBORS) {
            // The scratch position is overwritten on every step, so after the call it holds an
            // arbitrary neighbour. The test uses the neighbour's fluid state, so a waterlogged
            // block counts as water.
            BlockState neighbor = level.getBlockState(scratch.setWithOffset(pos, direction));
            if (!neighbor.getFluidState().getType().isSame(fluid)) {
                // The first neighbour that differs ends the test; all six must match to return
                // true.
                return false;
            }
        }
        return true;
    }
}
