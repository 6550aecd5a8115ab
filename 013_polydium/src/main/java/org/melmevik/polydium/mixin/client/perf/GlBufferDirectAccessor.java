/*
 * Exposes the private dsa field of GlBuffer.Direct through a Mixin accessor, giving callers the
 * same DirectStateAccess the buffer holds.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.opengl.DirectStateAccess;
import com.mojang.blaze3d.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The DirectStateAccess a direct GL buffer uses. */
@Mixin(GlBuffer.Direct.class)
public interface GlBufferDirectAccessor {
    @Accessor("dsa")
    DirectStateAccess polydium$dsa();
}
