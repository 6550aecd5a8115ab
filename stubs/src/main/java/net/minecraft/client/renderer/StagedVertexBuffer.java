/* Stand-in for Minecraft's StagedVertexBuffer (26.x names, plain). */
package net.minecraft.client.renderer;

public class StagedVertexBuffer {
    /* One staged draw. */
    public static class Draw {
        public boolean isEmpty() {
            return true;
        }
    }
    public void endDraw() {
    }
}
