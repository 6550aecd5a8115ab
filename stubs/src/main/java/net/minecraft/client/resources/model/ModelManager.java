/* Stand-in for Minecraft's ModelManager (26.x names, plain). */
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelSet;

public class ModelManager {
    private final BlockModelSet blockModelSet = new BlockModelSet();

    public BlockModelSet getBlockModelSet() {
        return blockModelSet;
    }
}
