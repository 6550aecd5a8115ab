/* Stand-in for Minecraft's RenderTypes (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_SOLID_Z_OFFSET_FORWARD = new HashMap<>();

    private RenderTypes() {
    }

    public static RenderType entitySolidZOffsetForward(Identifier texture) {
        return ENTITY_SOLID_Z_OFFSET_FORWARD.computeIfAbsent(texture, id -> new RenderType(null, false));
    }
    /**
     * Built with a null pipeline here, unlike Minecraft's line render types.
     */
    private static final RenderType LINES = new RenderType(null, false);
    private static final RenderType LINES_TRANSLUCENT_NO_DEPTH_WRITE = new RenderType(null, false);

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType linesTranslucentNoDepthWrite() {
        return LINES_TRANSLUCENT_NO_DEPTH_WRITE;
    }
}
