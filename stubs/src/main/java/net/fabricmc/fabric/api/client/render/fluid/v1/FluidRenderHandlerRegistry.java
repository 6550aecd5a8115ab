/* Stand-in for Fabric API's FluidRenderHandlerRegistry (plain). */
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.class_3611;

public interface FluidRenderHandlerRegistry {
    FluidRenderHandlerRegistry INSTANCE = fluid -> null;

    Object getOverride(class_3611 fluid);
}
