/* Stand-in for Minecraft's DrawableGizmoPrimitives (26.x names, plain). */
package net.minecraft.client.renderer.gizmos;

import net.minecraft.world.phys.Vec3;

public class DrawableGizmoPrimitives {
    public boolean isEmpty() {
        return true;
    }

    public record Line(Vec3 start, Vec3 end, int color, float width) {
    }
}
