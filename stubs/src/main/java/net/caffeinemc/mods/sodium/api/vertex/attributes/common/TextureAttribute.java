/* Stand-in for Sodium's TextureAttribute (plain). */
package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

public class TextureAttribute {
    public static void put(long ptr, float u, float v) {
    }
}
