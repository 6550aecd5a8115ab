/* Stand-in for Minecraft's BlockModelResolver (26.x names, plain). */
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
    public void updateForItemFrame(BlockModelRenderState state, boolean glowing, boolean map) {
    }
}
