/* Stand-in for Minecraft's StitcherException (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class StitcherException extends RuntimeException {
}
