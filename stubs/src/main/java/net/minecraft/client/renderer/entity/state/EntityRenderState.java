/* Stand-in for Minecraft's EntityRenderState (26.x names, plain). */
package net.minecraft.client.renderer.entity.state;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps four fields; Minecraft's state has many more.
 */
public class EntityRenderState implements FabricRenderState {
    public double distanceToCameraSq;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public Component scoreText;
}
