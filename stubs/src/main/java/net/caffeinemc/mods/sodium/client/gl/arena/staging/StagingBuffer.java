/* Stand-in for Sodium's StagingBuffer (plain). */
package net.caffeinemc.mods.sodium.client.gl.arena.staging;

public interface StagingBuffer {
    void flip();
}
