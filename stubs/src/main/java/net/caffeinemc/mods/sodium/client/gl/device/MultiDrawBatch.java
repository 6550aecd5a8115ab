/* Stand-in for Sodium's MultiDrawBatch (plain). */
package net.caffeinemc.mods.sodium.client.gl.device;

public class MultiDrawBatch {
}
