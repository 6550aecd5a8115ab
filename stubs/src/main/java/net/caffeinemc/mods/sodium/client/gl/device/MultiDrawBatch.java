/* Stand-in for Sodium's MultiDrawBatch (plain): the number of draws in the batch. */
package net.caffeinemc.mods.sodium.client.gl.device;

public class MultiDrawBatch {
    public int size;

    public boolean isFilled;
    public long pElementPointer;
    public long pElementCount;
    public long pBaseVertex;

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
        isFilled = false;
    }
}
