/*
 * Holds one shared array containing a single layer built around a fresh ItemStackRenderState,
 * created once at class initialization.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.client.renderer.item.ItemStackRenderState;

/**
 * A shared single-layer array that is never mutated, for callers that only need a placeholder
 * layer array.
 */
public final class UntouchedItemLayer {
    public static final ItemStackRenderState.LayerRenderState[] LAYERS = {new ItemStackRenderState.LayerRenderState(new ItemStackRenderState())};

    private UntouchedItemLayer() {}
}
