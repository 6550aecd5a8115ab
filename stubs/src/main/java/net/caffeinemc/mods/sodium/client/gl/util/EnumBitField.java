/* Stand-in for Sodium's EnumBitField (plain): a set of enum flags. */
package net.caffeinemc.mods.sodium.client.gl.util;

import java.util.EnumSet;

public class EnumBitField<T extends Enum<T>> {
    private final EnumSet<T> set;

    public EnumBitField(EnumSet<T> set) {
        this.set = set;
    }

    public boolean contains(T flag) {
        return set.contains(flag);
    }
}
