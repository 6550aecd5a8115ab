/*
 * Mixin accessor that returns the DirectStateAccess held in a GlBuffer.Direct's dsa field, on
 * which DirectStateAccessInvoker can then be used.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.backend.opengl.DirectStateAccess;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the {@link DirectStateAccess} of a {@link GlBuffer.Direct}. */
@Mixin(GlBuffer.Direct.class)
public interface GlBufferDirectAccessor {

    @Accessor("dsa") DirectStateAccess polydium$dsa();
}
