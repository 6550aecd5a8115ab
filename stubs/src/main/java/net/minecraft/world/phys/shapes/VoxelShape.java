/* Stand-in for Minecraft's VoxelShape (26.x names, plain): a box. */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public class VoxelShape {
    final double[] min;
    final double[] max;

    public VoxelShape(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    public double min(Direction.Axis axis) {
        return min[axis.ordinal()];
    }

    public double max(Direction.Axis axis) {
        return max[axis.ordinal()];
    }

    public boolean isEmpty() {
        return min[0] >= max[0] || min[1] >= max[1] || min[2] >= max[2];
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(new double[]{min[0] + x, min[1] + y, min[2] + z}, new double[]{max[0] + x, max[1] + y, max[2] + z});
    }
}
