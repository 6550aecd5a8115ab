/* Stand-in for Minecraft's BakedSheetGlyph (26.x names, plain). */
package net.minecraft.client.gui.font.glyphs;

public class BakedSheetGlyph {
}
