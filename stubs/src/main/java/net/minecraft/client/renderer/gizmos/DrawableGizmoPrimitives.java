/* Stand-in for Minecraft's DrawableGizmoPrimitives (26.x names, plain). */
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives {
    public boolean isEmpty() {
        return true;
    }
}
