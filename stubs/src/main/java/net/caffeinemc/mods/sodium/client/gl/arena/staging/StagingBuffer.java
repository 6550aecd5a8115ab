/* Stand-in for Sodium's StagingBuffer (plain). */
package net.caffeinemc.mods.sodium.client.gl.arena.staging;

public interface StagingBuffer {
    void flip();

    void enqueueCopy(net.caffeinemc.mods.sodium.client.gl.device.CommandList commandList, java.nio.ByteBuffer data, net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer dst, long writeOffset);

    void flush(net.caffeinemc.mods.sodium.client.gl.device.CommandList commandList);

    void delete(net.caffeinemc.mods.sodium.client.gl.device.CommandList commandList);

    long getUploadSizeLimit(long frameDuration);
}
