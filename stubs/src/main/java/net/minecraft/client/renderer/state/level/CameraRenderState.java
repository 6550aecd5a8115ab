/* Stand-in for Minecraft's CameraRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos;
}
