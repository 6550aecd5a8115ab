/* Stand-in for Sodium's CommandList (plain). */
package net.caffeinemc.mods.sodium.client.gl.device;

public interface CommandList {
}
