/*
 * Reads the private canPersistentMap flag of a GL buffer through a Mixin accessor.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Whether a GL buffer can be persistently mapped. */
@Mixin(GlBuffer.class)
public interface GlBufferAccessor {
    @Accessor("canPersistentMap")
    boolean polydium$canPersistentMap();
}
