/* Stand-in for Minecraft's MultiBufferSource (26.x names, plain). */
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
    }
}
