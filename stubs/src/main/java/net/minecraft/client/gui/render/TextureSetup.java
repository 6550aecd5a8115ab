/* Stand-in for Minecraft's TextureSetup (Mojang names; plain). */
package net.minecraft.client.gui.render;

public class TextureSetup {
}
