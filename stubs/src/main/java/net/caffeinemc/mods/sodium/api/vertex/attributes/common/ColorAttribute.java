/* Stand-in for Sodium's ColorAttribute (plain). */
package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

public class ColorAttribute {
    public static void set(long ptr, int color) {
    }
}
