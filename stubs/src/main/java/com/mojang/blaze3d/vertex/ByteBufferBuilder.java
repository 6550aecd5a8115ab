/* Stand-in for Minecraft's ByteBufferBuilder (plain). */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder extends net.minecraft.class_9799 {
    /**
     * Always null; Minecraft's builder returns null only when empty.
     */
    public Result build() {
        return null;
    }

    public void discard() {
    }

    public static class Result implements AutoCloseable {
        @Override
        public void close() {
        }

        public java.nio.ByteBuffer byteBuffer() {
            throw new UnsupportedOperationException("no built buffer on the stand-in host");
        }

        public int size() {
            throw new UnsupportedOperationException("no built buffer on the stand-in host");
        }
    }
}
