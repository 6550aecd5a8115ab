/* Stand-in for Minecraft's BlockPos (26.x names, plain). */
package net.minecraft.core;

import net.minecraft.class_2338;

public class BlockPos extends class_2338 {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public int getX() {
        return method_10263();
    }

    public int getY() {
        return method_10264();
    }

    public int getZ() {
        return method_10260();
    }
}
