/* Stand-in for Sodium's VertexBufferWriter (plain). */
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public class VertexBufferWriter {
}
