/* Stand-in for Minecraft's BlockState (26.x names, plain). */
package net.minecraft.world.level.block.state;

public class BlockState extends BlockBehaviour.BlockStateBase {
}
