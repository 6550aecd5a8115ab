/* Stand-in for Minecraft's ItemQuads (26.x names, plain). */
package net.minecraft.client.resources.model.geometry;

import java.util.List;

public record ItemQuads(List<BakedQuad> translucent) {
}
