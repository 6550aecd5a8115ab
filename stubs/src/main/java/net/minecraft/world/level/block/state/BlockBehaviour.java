/* Stand-in for Minecraft's BlockBehaviour (26.x names, plain). */
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    /* The shared part of every block state. */
    public abstract static class BlockStateBase {
        public void initCache() {
        }
    }
}
