/* Stand-in for Minecraft's Std140Builder (Mojang names, plain): writes values into a buffer in order. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public Std140Builder putFloat(float value) {
        buffer.putFloat(value);
        return this;
    }

    public ByteBuffer get() {
        return buffer.flip();
    }

    public static Std140Builder onStack(org.lwjgl.system.MemoryStack stack, int size) {
        return new Std140Builder(stack.calloc(size));
    }

    public Std140Builder putMat4f(org.joml.Matrix4fc matrix) {
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    /**
     * Values are packed back to back with no std140 alignment padding, unlike Minecraft's builder,
     * which aligns each vector and matrix.
     */
    public Std140Builder putVec4(float x, float y, float z, float w) {
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec2(float x, float y) {
        buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putInt(int value) {
        buffer.putInt(value);
        return this;
    }
}
