/* Stand-in for Fabric's FabricRenderState (plain). */
package net.fabricmc.fabric.api.client.rendering.v1;

public interface FabricRenderState {
    default void clearExtraData() {
    }
}
