/* Stand-in for OneConfig's SkiaCtx (plain; draws nothing). */
package org.melmevik.oneconfig.internal.ui.compose;

public class SkiaCtx {
    public static final SkiaCtx INSTANCE = new SkiaCtx();

    public void draw() {
    }
}
