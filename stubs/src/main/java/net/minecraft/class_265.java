/* Stand-in for Minecraft's VoxelShape (1.21.x intermediary names, plain): a box. */
package net.minecraft;

public class class_265 {
    private final double[] min;
    private final double[] max;

    public class_265(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    public boolean method_1110() {
        return min[0] >= max[0] || min[1] >= max[1] || min[2] >= max[2];
    }

    public double method_1091(class_2350.class_2351 axis) {
        return min[axis.ordinal()];
    }

    public double method_1105(class_2350.class_2351 axis) {
        return max[axis.ordinal()];
    }

    /**
     * Returns the box even when empty; Minecraft throws for an empty shape.
     */
    public class_238 method_1107() {
        return new class_238(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
}
