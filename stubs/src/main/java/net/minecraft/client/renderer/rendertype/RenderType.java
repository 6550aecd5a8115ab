/* Stand-in for Minecraft's RenderType (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    public boolean canConsolidateConsecutiveGeometry() {
        return false;
    }
}
