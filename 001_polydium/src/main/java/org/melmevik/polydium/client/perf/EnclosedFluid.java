/*
 * Returns false early for any fluid other than the two it handles, or for one with a render
 * override. Otherwise it looks up the fluid at each of the six neighboring positions and requires
 * it to match.
 */
package org.melmevik.polydium.client.perf;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_3612;

/**
 * Whether a water or lava block has the same fluid on every side. Fluids with a Fabric render
 * override are never treated as enclosed.
 */
public final class EnclosedFluid {
    private static final class_2350[] NEIGHBORS = {class_2350.field_11036, class_2350.field_11033, class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034};

    private EnclosedFluid() {
    }

    public static boolean enclosed(class_1922 level, class_2338 pos, class_3610 fluidState, class_2338.class_2339 neighbor) {
        class_3611 fluid = fluidState.method_15772();
        if (!fluid.method_15780(class_3612.field_15910) && !fluid.method_15780(class_3612.field_15908)) return false;
        if (FluidRenderHandlerRegistry.INSTANCE.getOverride(fluid) != null) return false;
        // Stops at the first side that differs, so a fluid next to a neighbor with no fluid or a
        // different fluid is not enclosed.
        for (class_2350 direction : NEIGHBORS) {
            if (!level.method_8320(neighbor.method_25505(pos, direction)).method_26227().method_15772().method_15780(fluid)) return false;
        }
        return true;
    }
}
