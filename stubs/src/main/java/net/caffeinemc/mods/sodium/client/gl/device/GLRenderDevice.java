/* Stand-in for Sodium's GLRenderDevice (plain). */
package net.caffeinemc.mods.sodium.client.gl.device;

public class GLRenderDevice {
}
