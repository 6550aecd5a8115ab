/* Stand-in for Fabric's FabricLayerRenderState (plain). */
package net.fabricmc.fabric.api.renderer.v1.render;

public interface FabricLayerRenderState {
}
