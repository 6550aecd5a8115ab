/*
 * Keeps one shared single-element class_10444.class_10446 array, built once when the class loads.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_10444;

public final class UntouchedItemLayer {
    public static final class_10444.class_10446[] LAYERS = {
            new class_10444.class_10446(new class_10444())
    };

    private UntouchedItemLayer() {
    }
}
