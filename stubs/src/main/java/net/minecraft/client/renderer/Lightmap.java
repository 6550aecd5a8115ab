/* Stand-in for Minecraft's Lightmap (Mojang names; plain). */
package net.minecraft.client.renderer;

public class Lightmap {
}
