package org.melmevik.compose.minecraft.render.gl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.unmapped.C_53551716;

/** Test helper in PolyCompose's place: records the F3 overlays handed to it. */
public final class GlHost {
    public static final GlHost INSTANCE = new GlHost();
    public final List<C_53551716> deferred = new ArrayList<>();

    public boolean deferDebugScreen(C_53551716 overlay) {
        return deferred.add(overlay);
    }
}
