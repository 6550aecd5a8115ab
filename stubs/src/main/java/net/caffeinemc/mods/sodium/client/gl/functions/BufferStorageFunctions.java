/* Stand-in for Sodium's BufferStorageFunctions (plain). */
package net.caffeinemc.mods.sodium.client.gl.functions;

public enum BufferStorageFunctions {
    NONE
}
