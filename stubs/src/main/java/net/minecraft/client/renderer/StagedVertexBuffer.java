/* Stand-in for Minecraft's StagedVertexBuffer (26.x names, plain). */
package net.minecraft.client.renderer;

public class StagedVertexBuffer {
    public void endDraw() {
    }

    public static class Draw {
        public boolean isEmpty() {
            return false;
        }
    }
}
