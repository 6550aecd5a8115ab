/* Stand-in for Minecraft's VoxelShape (26.x names, plain). */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public class VoxelShape {
    public boolean isEmpty() {
        return false;
    }

    public VoxelShape move(double x, double y, double z) {
        return this;
    }

    public double min(Direction.Axis axis) {
        return 0.0;
    }

    public double max(Direction.Axis axis) {
        return 1.0;
    }
}
