/* Stand-in for net.fabricmc.fabric.api.renderer.v1.model.FabricBakedModel (plain). */
package net.fabricmc.fabric.api.renderer.v1.model;

public interface FabricBakedModel {
    boolean isVanillaAdapter();
}
