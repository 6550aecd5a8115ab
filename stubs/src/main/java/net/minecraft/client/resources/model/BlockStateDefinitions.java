/* Stand-in for Minecraft's BlockStateDefinitions (26.x names, plain). */
package net.minecraft.client.resources.model;

import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateDefinitions {
    private BlockStateDefinitions() {
    }

    /**
     * Ignores both flags here, returning a fresh state.
     */
    public static BlockState getItemFrameFakeState(boolean glowing, boolean map) {
        return new BlockState();
    }
}
