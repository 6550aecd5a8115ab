/* Stand-in for Minecraft's BlockPos (1.21.x intermediary names, plain); it takes its coordinates from the Mojang-named Vec3i, so the Mojang BlockPos is both. */
package net.minecraft;

public class class_2338 extends net.minecraft.core.Vec3i {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public int method_10263() {
        return getX();
    }

    public int method_10264() {
        return getY();
    }

    public int method_10260() {
        return getZ();
    }
}
