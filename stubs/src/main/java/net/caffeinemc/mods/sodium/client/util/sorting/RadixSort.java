/* Stand-in for Sodium's RadixSort (plain). */
package net.caffeinemc.mods.sodium.client.util.sorting;

public class RadixSort {
    public static void sortIndirect(int[] indices, int[] keys, boolean stable) {
    }
}
