/* Stand-in for Fabric's FabricBakedModel (plain). */
package net.fabricmc.fabric.api.renderer.v1.model;

public interface FabricBakedModel {
    default boolean isVanillaAdapter() {
        return true;
    }
}
