/*
 * Wraps a fixed pool of OpenGL timestamp queries: the constructor checks for timestamp support and
 * allocates the pool, write records the GPU time into a slot, read polls a contiguous run of slots
 * and copies their results, and close frees the pool. Slot indices run from 0 to size minus 1 and
 * are shared by write and read.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * GPU timestamps backed by OpenGL timestamp queries.
 */
final class GlStamps implements GpuStamps {
    private final int[] queries;

    GlStamps(int size) {
        GLCapabilities caps = GL.getCapabilities();
        if (!caps.OpenGL33 && !caps.GL_ARB_timer_query) {
            throw new UnsupportedOperationException("this OpenGL context has no timestamp queries (needs OpenGL 3.3 or ARB_timer_query)");
        }
        this.queries = new int[size];
        GL15C.glGenQueries(this.queries);
    }

    @Override
    public void write(int query, @Nullable Object context) {
        GL33C.glQueryCounter(this.queries[query], GL33C.GL_TIMESTAMP);
    }

    @Override
    public boolean read(int first, int count, long[] nanos) {
        // queries in one context resolve in submission order, so the last being available means they all are
        if (GL15C.glGetQueryObjecti(this.queries[first + count - 1], GL15C.GL_QUERY_RESULT_AVAILABLE) == GL15C.GL_FALSE) {
            // Checking availability does not block, so returning false leaves nanos untouched and
            // lets the caller poll again later.
            return false;
        }
        for (int i = 0; i < count; i++) {
            nanos[i] = GL33C.glGetQueryObjecti64(this.queries[first + i], GL15C.GL_QUERY_RESULT);
        }
        return true;
    }

    @Override
    public void close() {
        GL15C.glDeleteQueries(this.queries);
    }
}
