/*
 * Mixin accessor that reads GlBuffer's canPersistentMap flag, its direct state access, its handle and
 * its persistent mapping through generated getters.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.backend.opengl.DirectStateAccess;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads whether a {@link GlBuffer} can be persistently mapped, and what flushes and maps it. */
@Mixin(GlBuffer.class)
public interface GlBufferAccessor {

    @Accessor("canPersistentMap") boolean polydium$canPersistentMap();

    @Accessor("dsa") DirectStateAccess polydium$dsa();

    @Accessor("handle") int polydium$handle();

    @Accessor("persistentBuffer") ByteBuffer polydium$persistentBuffer();
}
