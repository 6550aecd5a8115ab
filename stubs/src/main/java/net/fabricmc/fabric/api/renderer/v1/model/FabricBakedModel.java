/* Stand-in for Fabric API's FabricBakedModel (plain). */
package net.fabricmc.fabric.api.renderer.v1.model;

public interface FabricBakedModel {
    boolean isVanillaAdapter();
}
