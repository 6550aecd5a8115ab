/* Stand-in for Minecraft's BlockBehaviour (26.x names, plain). */
package net.minecraft.world.level.block.state;

public class BlockBehaviour {

    public static class BlockStateBase {
    }
}
