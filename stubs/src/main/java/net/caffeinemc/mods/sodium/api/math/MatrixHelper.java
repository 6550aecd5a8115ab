/* Stand-in for Sodium's MatrixHelper (plain). */
package net.caffeinemc.mods.sodium.api.math;

public class MatrixHelper {
    public static int transformNormal(org.joml.Matrix3f matrix, boolean skipNormalization, net.minecraft.core.Direction direction) {
        return 0;
    }

    /**
     * This and the Y and Z versions below ignore the matrix and return the input coordinate, while
     * Sodium's apply the matrix.
     */
    public static float transformPositionX(org.joml.Matrix4fc matrix, float x, float y, float z) {
        return x;
    }

    public static float transformPositionY(org.joml.Matrix4fc matrix, float x, float y, float z) {
        return y;
    }

    public static float transformPositionZ(org.joml.Matrix4fc matrix, float x, float y, float z) {
        return z;
    }
}
