/* Stand-in for Minecraft's BlockModelSet (26.x names, plain). */
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelSet {
    public BlockModel get(BlockState state) {
        return null;
    }
}
