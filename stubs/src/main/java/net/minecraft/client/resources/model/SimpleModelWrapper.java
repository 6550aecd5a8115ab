/* Stand-in for Minecraft's SimpleModelWrapper (26.x names, plain). */
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.QuadCollection;

public record SimpleModelWrapper(QuadCollection quads) implements BlockStateModelPart {
}
