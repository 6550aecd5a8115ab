/* Stand-in for Sodium's MatrixHelper (plain). */
package net.caffeinemc.mods.sodium.api.math;

public class MatrixHelper {
    public static int transformNormal(org.joml.Matrix3f matrix, boolean skipNormalization, net.minecraft.core.Direction direction) {
        return 0;
    }
}
