/* Stand-in for Minecraft's MeshData (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    @Override
    public void close() {
    }
}
