/* Stand-in for Minecraft's renderpearl vertex array (plain). */
package com.mojang.renderpearl.backend.opengl;

public class VertexArray implements AutoCloseable {
    @Override
    public void close() {
    }
}
