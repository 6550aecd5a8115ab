/*
 * Lets Sodium's Tree take its backing array from SodiumCullTreePool while a cull task is
 * collecting. In that case the constant 4096 in the constructor becomes 0. The RETURN hook then
 * sees an empty tree array and replaces it with a pooled one. Outside collection the constant is
 * kept unchanged.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.caffeinemc.mods.sodium.client.render.chunk.tree.Tree;

import org.melmevik.polydium.client.perf.SodiumCullTreePool;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the pool is collecting, trees start with an empty array and then take
 * a pooled one instead of allocating a fresh array.
 */
@Mixin(value = Tree.class, remap = false)
public abstract class MixinCullTreeArray {
    @Mutable
    @Shadow
    @Final
    protected long[] tree;

    @ModifyExpressionValue(
        method = "<init>",
        at = @At(value = "CONSTANT", args = "intValue=4096")
    )
    private int polydium$skipFreshArray(int size) {
        return SodiumCullTreePool.collecting() ? 0 : size;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$pooledArray(CallbackInfo ci) {
        if (tree.length == 0)
            tree = SodiumCullTreePool.take();
    }
}
