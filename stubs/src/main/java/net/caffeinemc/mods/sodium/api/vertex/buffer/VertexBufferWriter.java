/* Stand-in for Sodium's VertexBufferWriter (plain). */
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public interface VertexBufferWriter {
    static VertexBufferWriter tryOf(com.mojang.blaze3d.vertex.VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }

    void push(org.lwjgl.system.MemoryStack stack, long ptr, int count, com.mojang.blaze3d.vertex.VertexFormat format);
}
