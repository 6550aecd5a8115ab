/* Stand-in for Minecraft's SubmitNodeCollection (26.x names, plain). */
package net.minecraft.client.renderer;

public class SubmitNodeCollection {
}
