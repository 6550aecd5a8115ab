/* Stand-in for Minecraft's StagedVertexBuffer (Mojang names; plain). */
package net.minecraft.client.renderer;

public class StagedVertexBuffer {
    public static class Draw {
        public boolean isEmpty() {
            return true;
        }
    }
    public void endDraw() {
    }
}
