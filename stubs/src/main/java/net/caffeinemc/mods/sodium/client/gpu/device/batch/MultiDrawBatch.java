/* Stand-in for Sodium's MultiDrawBatch (plain). */
package net.caffeinemc.mods.sodium.client.gpu.device.batch;

public class MultiDrawBatch {
    public int size;
}
