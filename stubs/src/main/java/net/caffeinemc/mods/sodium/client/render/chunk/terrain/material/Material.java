/* Stand-in for Sodium's Material (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;

public class Material {
    public final AlphaCutoffParameter alphaCutoff = AlphaCutoffParameter.ZERO;

    /**
     * Always false here, where Sodium answers from the material's pass.
     */
    public boolean isTranslucent() {
        return false;
    }
}
