/* Stand-in for Sodium's MultiDrawBatch (plain): the number of draws in the batch. */
package net.caffeinemc.mods.sodium.client.gl.device;

public class MultiDrawBatch {
    public int size;
}
