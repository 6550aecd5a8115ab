/* Stand-in for Sodium's MathUtil (plain). */
package net.caffeinemc.mods.sodium.client.util;

public class MathUtil {
    public static int floatToComparableInt(float value) {
        return Float.floatToRawIntBits(value);
    }
}
