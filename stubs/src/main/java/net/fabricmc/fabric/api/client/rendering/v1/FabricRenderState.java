/* Stand-in for net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState (plain). */
package net.fabricmc.fabric.api.client.rendering.v1;

public class FabricRenderState {
}
