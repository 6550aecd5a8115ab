/*
 * Mixin into C_30731159 that adds 1 to the shared counter BlockStamps.epoch after m_81172804 and
 * before m_48873348, so a previously read epoch value differs once either call runs.
 */
package org.melmevik.polydium.mixin.world;

import net.minecraft.unmapped.C_30731159;

import org.melmevik.polydium.client.BlockStamps;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Bumps the loaded-chunk epoch whenever a chunk is loaded or unloaded.
@Mixin(C_30731159.class)
public abstract class ClientChunkCacheMixin {

    /**
     * RETURN fires only on a normal return from m_81172804, and the returned value is ignored.
     */
    @Inject(method = "m_81172804", at = @At("RETURN"))
    private void polydium$bumpOnLoad(int chunkX, int chunkZ, CallbackInfoReturnable<?> cir) {
        BlockStamps.epoch += 1L;
    }

    /**
     * HEAD runs before m_48873348 does anything, so the epoch moves even if that method returns
     * early.
     */
    @Inject(method = "m_48873348", at = @At("HEAD"))
    private void polydium$bumpOnUnload(int chunkX, int chunkZ, CallbackInfo ci) {
        BlockStamps.epoch += 1L;
    }
}
