/*
 * Holds the current glyph run as mutable state. start() loads one glyph's box and colors with no
 * index assigned. continues() then accepts a following glyph only if its left edge equals the
 * run's right edge and every other attribute matches exactly.
 */
package org.melmevik.polydium.client.perf;

/**
 * A horizontal run of glyphs sharing vertical extent, depth and colors, which the next glyph
 * may continue.
 */
public final class TextEffectRun {

    /**
     * -1 means no index has been assigned yet, and continues() refuses every glyph until a caller
     * sets one.
     */
    public int index = -1;
    public boolean extended;
    public float x0, x1;
    private float y0, y1, depth;
    private int color, shadowColor;
    private float shadowOffset;

    /** Whether a glyph starting at {@code x0} with these attributes continues this run. */
    public boolean continues(float x0, float y0, float y1, float depth, int color, int shadowColor, float shadowOffset) {
        // The parameter x0 shadows the field and is compared with this run's x1 by exact float
        // equality, so a glyph starting even slightly past x1 does not continue the run.
        return index >= 0
                && x1 == x0
                && this.y0 == y0 && this.y1 == y1
                && this.depth == depth
                && this.color == color
                && this.shadowColor == shadowColor && this.shadowOffset == shadowOffset;
    }

    public void start(float x0, float y0, float x1, float y1, float depth, int color, int shadowColor, float shadowOffset) {
        this.index = -1;
        this.extended = false;
        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
        this.depth = depth;
        this.color = color;
        this.shadowColor = shadowColor;
        this.shadowOffset = shadowOffset;
    }
}
