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

    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public class_2338 method_10074() {
        return new class_2338(x, y - 1, z);
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_25505(class_2338 pos, class_2350 direction) {
            return this;
        }
    }
}
