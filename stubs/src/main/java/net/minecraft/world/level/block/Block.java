/* Stand-in for Minecraft's Block (26.x names, plain). */
package net.minecraft.world.level.block;

public class Block {
    public net.minecraft.world.level.block.state.BlockState defaultBlockState() {
        return new net.minecraft.world.level.block.state.BlockState(this);
    }
}
