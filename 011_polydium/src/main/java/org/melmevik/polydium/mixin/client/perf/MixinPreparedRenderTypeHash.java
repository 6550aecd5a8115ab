/*
 * Memoizes the hash code of each PreparedRenderType: the first hashCode call computes it through
 * the original method and every later call returns the stored value, so the fields it reads must
 * not change after that first call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(PreparedRenderType.class)
public class MixinPreparedRenderTypeHash {
    @Unique
    private int polydium$hash;
    /**
     * Separate flag because zero is a valid hash: if the original returned 0, checking the hash
     * alone would recompute it on every call.
     */
    @Unique
    private boolean polydium$hashed;

    @WrapMethod(method = "hashCode")
    private int polydium$hashOnce(Operation<Integer> original) {
        if (!this.polydium$hashed) {
            this.polydium$hash = original.call();
            this.polydium$hashed = true;
        }
        return this.polydium$hash;
    }
}
