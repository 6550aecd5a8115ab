/* Stand-in for Minecraft's CompactVectorArray (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public class CompactVectorArray {
    private final float[] contents;

    public CompactVectorArray(int count) {
        this.contents = new float[count * 3];
    }

    public void set(int index, float x, float y, float z) {
        contents[index * 3] = x;
        contents[index * 3 + 1] = y;
        contents[index * 3 + 2] = z;
    }
}
