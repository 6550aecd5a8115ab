/* Stand-in for Minecraft's BufferBuilder (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
    public MeshData build() {
        return null;
    }
}
