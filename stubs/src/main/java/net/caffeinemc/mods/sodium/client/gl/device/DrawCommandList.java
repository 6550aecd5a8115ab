/* Stand-in for Sodium's DrawCommandList (plain). */
package net.caffeinemc.mods.sodium.client.gl.device;

public interface DrawCommandList {
}
