/* Stand-in for net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry (plain). */
package net.fabricmc.fabric.api.client.render.fluid.v1;

public class FluidRenderHandlerRegistry {
}
