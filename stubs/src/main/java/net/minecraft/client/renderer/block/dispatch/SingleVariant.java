/* Stand-in for Minecraft's SingleVariant (26.x names, plain): one model part. */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public class SingleVariant implements BlockStateModel {
    private final BlockStateModelPart part;

    public SingleVariant(BlockStateModelPart part) {
        this.part = part;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        parts.add(part);
    }
}
