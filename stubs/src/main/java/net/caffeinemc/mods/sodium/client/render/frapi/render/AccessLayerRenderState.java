/* Stand-in for Sodium's AccessLayerRenderState (plain). */
package net.caffeinemc.mods.sodium.client.render.frapi.render;

public interface AccessLayerRenderState {
    Object fabric_getMutableMesh();
}
