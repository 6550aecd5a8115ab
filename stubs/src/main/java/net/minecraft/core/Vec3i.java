/* Stand-in for Minecraft's Vec3i (26.x names, plain). */
package net.minecraft.core;

public class Vec3i {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * Always allocates; Minecraft's returns this for 1.
     */
    public Vec3i multiply(int scale) {
        return new Vec3i(x * scale, y * scale, z * scale);
    }
}
