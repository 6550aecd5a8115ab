/* Stand-in for Sodium's DrawContext (plain). */
package net.caffeinemc.mods.sodium.client.gpu.device.context;

public class DrawContext {
}
