/*
 * Adds a per-instance long stamp to C_14917579 and exposes it through BlockStamps.Stamped. The
 * stamp is reassigned from BlockStamps.next() after m_71444197 returns non-null or after
 * m_75107034 returns, in both cases only while f_50876584 of the shadowed f_46737896 is true. A
 * new instance reads 0 until then.
 */
package org.melmevik.polydium.mixin.world;

import net.minecraft.unmapped.C_14917579;
import net.minecraft.unmapped.C_15815210;
import net.minecraft.unmapped.C_32594356;
import net.minecraft.unmapped.C_64041439;

import org.melmevik.polydium.client.BlockStamps;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Gives each chunk a fresh stamp after a block change or a chunk data load,
// but only while the owning world's flag is set.
@Mixin(C_14917579.class)
public abstract class WorldChunkMixin implements BlockStamps.Stamped {

    @Shadow @Final
    private C_64041439 f_46737896;

    @Unique
    private long polydium$stamp;

    @Override
    public long polydium$stamp() {
        return polydium$stamp;
    }

    @Inject(method = "m_71444197", at = @At("RETURN"))
    private void polydium$stampBlockChange(C_32594356 pos, C_15815210 state, CallbackInfoReturnable<C_15815210> cir) {
        // A null return from m_71444197 leaves the stamp unchanged, so only calls that return a
        // state refresh it.
        if (cir.getReturnValue() != null && this.f_46737896.f_50876584) {
            this.polydium$stamp = BlockStamps.next();
        }
    }

    @Inject(method = "m_75107034", at = @At("RETURN"))
    private void polydium$stampChunkData(byte[] data, int sections, boolean full, CallbackInfo ci) {
        // Unlike the block-change hook, no return value is checked here, so the flag alone
        // decides.
        if (this.f_46737896.f_50876584) {
            this.polydium$stamp = BlockStamps.next();
        }
    }
}
