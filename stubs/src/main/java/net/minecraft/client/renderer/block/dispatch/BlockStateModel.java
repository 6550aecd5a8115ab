/* Stand-in for Minecraft's BlockStateModel (26.x names, plain). */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);
}
