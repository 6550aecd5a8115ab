/* Stand-in for Minecraft's GlyphBitmap (plain). */
package com.mojang.blaze3d.font;

public interface GlyphBitmap {
    int getPixelWidth();

    int getPixelHeight();
}
