/* Stand-in for Sodium's PositionAttribute (plain). */
package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

public class PositionAttribute {
    public static void put(long ptr, float x, float y, float z) {
    }
}
