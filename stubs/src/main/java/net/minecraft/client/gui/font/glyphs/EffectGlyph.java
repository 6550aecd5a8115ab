/* Stand-in for Minecraft's EffectGlyph (26.x names, plain). */
package net.minecraft.client.gui.font.glyphs;

public class EffectGlyph {
}
