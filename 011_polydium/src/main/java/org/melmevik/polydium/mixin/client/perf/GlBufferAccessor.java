package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.backend.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads whether a GL buffer can be persistently mapped.
@Mixin(GlBuffer.class)
public interface GlBufferAccessor {
    @Accessor("canPersistentMap")
    boolean polydium$canPersistentMap();
}
