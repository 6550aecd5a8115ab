/*
 * Rewrites the access flags that GlBuffer.Direct.map passes to mapBufferRange. Write maps no
 * longer ask for explicit flushing, and they also lose UNSYNCHRONIZED when GL runs over D3D12.
 * Persistent maps gain COHERENT, which matches the storage flags set in
 * MixinGlBufferStorageCoherent.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;

import net.minecraft.util.Util;

import org.lwjgl.opengl.GL44;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Maps upload buffers without explicit flushing, coherently when persistent. */
@Mixin(GlBuffer.Direct.class)
public abstract class MixinGlBufferMapFlags {

    /**
     * Checked lazily on the first write map and then reused; null means not yet checked. Windows
     * on ARM64, or a renderer string starting with D3D12, counts as true.
     */
    @Unique private static Boolean polydium$glOnDx12;

    /** Drops FLUSH_EXPLICIT from write maps, and UNSYNCHRONIZED too on GL over D3D12; adds COHERENT to persistent maps. */
    @ModifyArg(method = "map", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/opengl/DirectStateAccess;mapBufferRange(IJJII)Ljava/nio/ByteBuffer;"),
            index = 3)
    private int polydium$coherentMapFlags(int flags) {
        // Only write maps are changed here; a read-only map still gets COHERENT below if it is
        // persistent.
        if ((flags & GL44.GL_MAP_WRITE_BIT) != 0) {
            flags &= ~GL44.GL_MAP_FLUSH_EXPLICIT_BIT;
            if (polydium$glOnDx12 == null) {
                polydium$glOnDx12 = (Util.getPlatform() == Util.OS.WINDOWS && Util.isAarch64())
                        || GlStateManager._getString(GL44.GL_RENDERER).startsWith("D3D12");
            }
            if (polydium$glOnDx12) {
                flags &= ~GL44.GL_MAP_UNSYNCHRONIZED_BIT;
            }
        }
        // Example: PERSISTENT|WRITE|FLUSH_EXPLICIT becomes PERSISTENT|WRITE|COHERENT.
        return (flags & GL44.GL_MAP_PERSISTENT_BIT) != 0 ? flags | GL44.GL_MAP_COHERENT_BIT : flags;
    }
}
