/* Stand-in for Sodium's ByteIterator (plain). */
package net.caffeinemc.mods.sodium.client.util.iterator;

public interface ByteIterator {
    boolean hasNext();

    int nextByteAsInt();
}
