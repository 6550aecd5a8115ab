/* Stand-in for Minecraft's Shapes (26.x names, plain). */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(new double[]{0, 0, 0}, new double[]{1, 1, 1});

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(new double[]{box.minX, box.minY, box.minZ}, new double[]{box.maxX, box.maxY, box.maxZ});
    }

    /**
     * Ignores op and tests only strict overlap of the two boxes, which matches AND for single
     * boxes.
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        for (int axis = 0; axis < 3; axis++) {
            if (first.min[axis] >= second.max[axis] || second.min[axis] >= first.max[axis]) return false;
        }
        return true;
    }
}
