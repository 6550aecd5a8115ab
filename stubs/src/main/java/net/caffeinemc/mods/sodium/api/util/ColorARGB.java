/* Stand-in for Sodium's ColorARGB (plain). */
package net.caffeinemc.mods.sodium.api.util;

public class ColorARGB {
    public static int toABGR(int color) {
        return color;
    }
}
