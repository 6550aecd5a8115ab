/* Stand-in for Fabric's Indigo AccessLayerRenderState (plain). */
package net.fabricmc.fabric.impl.client.indigo.renderer.accessor;

public interface AccessLayerRenderState {
    Object fabric_getMutableMesh();
}
