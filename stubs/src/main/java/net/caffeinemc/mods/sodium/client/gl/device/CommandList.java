/* Stand-in for Sodium's CommandList (plain). */
package net.caffeinemc.mods.sodium.client.gl.device;

/**
 * Every default here does no OpenGL work and only returns a new empty object, null or nothing,
 * unlike Sodium, whose command list issues real OpenGL calls.
 */
public interface CommandList {
    default net.caffeinemc.mods.sodium.client.gl.buffer.GlMutableBuffer createMutableBuffer() {
        return new net.caffeinemc.mods.sodium.client.gl.buffer.GlMutableBuffer();
    }

    default void allocateStorage(net.caffeinemc.mods.sodium.client.gl.buffer.GlMutableBuffer buffer, long bufferSize, net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferUsage usage) {
    }

    default void uploadData(net.caffeinemc.mods.sodium.client.gl.buffer.GlMutableBuffer glBuffer, java.nio.ByteBuffer byteBuffer, net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferUsage usage) {
    }

    default void uploadDataToOffset(net.caffeinemc.mods.sodium.client.gl.buffer.GlMutableBuffer buffer, int offset, long pointer, int size) {
    }

    default void copyBufferSubData(net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer src, net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer dst, long readOffset, long writeOffset, long bytes) {
    }

    default void deleteBuffer(net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer buffer) {
    }

    /**
     * Gives null here, while Sodium's maps the buffer range and returns the mapping.
     */
    default net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferMapping mapBuffer(net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer buffer, long offset, long length, net.caffeinemc.mods.sodium.client.gl.util.EnumBitField<net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferMapFlags> flags) {
        return null;
    }

    default void unmap(net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferMapping map) {
    }

    default void flush() {
    }

    default void deleteTessellation(net.caffeinemc.mods.sodium.client.gl.tessellation.GlTessellation tessellation) {
    }

    default net.caffeinemc.mods.sodium.client.gl.buffer.GlImmutableBuffer createImmutableBuffer(long bufferSize, net.caffeinemc.mods.sodium.client.gl.util.EnumBitField<net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferStorageFlags> flags) {
        return new net.caffeinemc.mods.sodium.client.gl.buffer.GlImmutableBuffer();
    }

    default net.caffeinemc.mods.sodium.client.gl.tessellation.GlTessellation createTessellation(net.caffeinemc.mods.sodium.client.gl.tessellation.GlPrimitiveType primitiveType, net.caffeinemc.mods.sodium.client.gl.tessellation.TessellationBinding[] bindings) {
        return null;
    }

    default void bindVertexArray(net.caffeinemc.mods.sodium.client.gl.array.GlVertexArray array) {
    }

    default void bindBuffer(net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferTarget target, net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer buffer) {
    }

    default void unbindVertexArray() {
    }

    default void deleteVertexArray(net.caffeinemc.mods.sodium.client.gl.array.GlVertexArray vertexArray) {
    }

    /**
     * Gives null here, while Sodium's returns a list for recording draws.
     */
    default DrawCommandList beginTessellating(net.caffeinemc.mods.sodium.client.gl.tessellation.GlTessellation tessellation) {
        return null;
    }

    default void flushMappedRange(net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferMapping map, int offset, int length) {
    }

    default net.caffeinemc.mods.sodium.client.gl.sync.GlFence createFence() {
        return new net.caffeinemc.mods.sodium.client.gl.sync.GlFence();
    }
}
