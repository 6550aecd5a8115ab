/* Stand-in for Minecraft's BlockState (26.x names, plain). */
package net.minecraft.world.level.block.state;

public class BlockState extends BlockBehaviour.BlockStateBase {

    public boolean isAir() {
        return false;
    }

    public boolean hasLargeCollisionShape() {
        return false;
    }

    public boolean is(net.minecraft.world.level.block.Block block) {
        return false;
    }

    public net.minecraft.world.level.material.FluidState getFluidState() {
        return new net.minecraft.world.level.material.FluidState(net.minecraft.world.level.material.Fluids.EMPTY);
    }
}
