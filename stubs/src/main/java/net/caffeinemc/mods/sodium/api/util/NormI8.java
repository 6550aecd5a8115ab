/* Stand-in for Sodium's NormI8 (plain). */
package net.caffeinemc.mods.sodium.api.util;

public class NormI8 {
    public static int flipPacked(int packed) {
        return packed;
    }

    public static int pack(float x, float y, float z) {
        return 0;
    }
}
