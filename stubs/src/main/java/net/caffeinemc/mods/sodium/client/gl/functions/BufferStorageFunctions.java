/* Stand-in for Sodium's BufferStorageFunctions (plain). */
package net.caffeinemc.mods.sodium.client.gl.functions;

import net.caffeinemc.mods.sodium.client.gl.device.RenderDevice;

public enum BufferStorageFunctions {
    NONE;

    public static BufferStorageFunctions pickBest(RenderDevice device) {
        return NONE;
    }
}
