/* Stand-in for Sodium's EnumBitField (plain): a set of enum flags. */
package net.caffeinemc.mods.sodium.client.gl.util;

public class EnumBitField<T extends Enum<T>> {
    public boolean contains(T flag) {
        return false;
    }
}
