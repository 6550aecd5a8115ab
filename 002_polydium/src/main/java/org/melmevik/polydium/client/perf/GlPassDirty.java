package org.melmevik.polydium.client.perf;

import java.util.Set;

public final class GlPassDirty {

    public static Set<?> drawing;

    private GlPassDirty() {}
}
