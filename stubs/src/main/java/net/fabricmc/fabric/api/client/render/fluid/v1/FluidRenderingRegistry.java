/* Stand-in for Fabric's FluidRenderingRegistry (plain): the overrides registered for fluids. */
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.material.Fluid;

public final class FluidRenderingRegistry {
    private static final Map<Fluid, Object> OVERRIDES = new HashMap<>();

    private FluidRenderingRegistry() {
    }

    public static Object getOverride(Fluid fluid) {
        return OVERRIDES.get(fluid);
    }

    public static void register(Fluid fluid, Object override) {
        OVERRIDES.put(fluid, override);
    }
}
