/* Stand-in for Minecraft's SkyRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;

public class SkyRenderState {
    public DimensionType.Skybox skybox;
}
