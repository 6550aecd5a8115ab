/*
 * Rewrites the access flags passed to mapBufferRange when GlBuffer.Direct maps a range. Write maps
 * lose explicit flushing, and on GL running over D3D12 they also lose unsynchronized access.
 * Persistent maps gain coherence.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;

import net.minecraft.util.Util;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL44C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(GlBuffer.Direct.class)
@SuppressWarnings("UnnecessaryFullyQualifiedName")
public abstract class MixinGlBufferMapFlags {
    /**
     * Cached result of the GL-over-D3D12 check. It is null until the first write map, then fixed
     * for the rest of the session.
     */
    @Unique
    private static Boolean polydium$glOnDx12;

    @ModifyArg(
            method = "map",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/DirectStateAccess;mapBufferRange(IJJII)Ljava/nio/ByteBuffer;"),
            index = 3
    )
    private int polydium$coherentMapFlags(int flags) {
        // Write maps drop explicit flushing; on GL-over-D3D12 they also drop unsynchronized
        // mapping. Persistent maps are always made coherent.
        if ((flags & GL30C.GL_MAP_WRITE_BIT) != 0) {
            flags &= ~GL30C.GL_MAP_FLUSH_EXPLICIT_BIT;
            if (polydium$glOnDx12 == null) {
                // True on Windows running on AArch64, or when the GL renderer string starts with
                // "D3D12". The first write map must therefore happen with a current GL context, so
                // the renderer query works.
                polydium$glOnDx12 = Util.getPlatform() == Util.OS.WINDOWS && Util.isAarch64()
                        || GlStateManager._getString(GL11C.GL_RENDERER).startsWith("D3D12");
            }
            if (polydium$glOnDx12) {
                flags &= ~GL30C.GL_MAP_UNSYNCHRONIZED_BIT;
            }
        }
        // Example: WRITE | PERSISTENT becomes WRITE | PERSISTENT | COHERENT. A non-persistent map
        // keeps its flags as rewritten above.
        return (flags & GL44C.GL_MAP_PERSISTENT_BIT) != 0 ? flags | GL44C.GL_MAP_COHERENT_BIT : flags;
    }
}
