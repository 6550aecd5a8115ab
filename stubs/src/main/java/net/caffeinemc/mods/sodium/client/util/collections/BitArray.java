/* Stand-in for Sodium's BitArray (plain). */
package net.caffeinemc.mods.sodium.client.util.collections;

public class BitArray {
    public BitArray copy() {
        return new BitArray();
    }
}
