/*
 * Gives each CullTask its own list of the tree arrays handed out while its runTask executes. The
 * HEAD hook points SodiumCullTreePool at this task's list and the RETURN hook ends collection, so
 * trees built in between draw from the pool. The list is exposed through SodiumCullTreePool.Owner
 * so that the render section manager can release it later as one batch.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import java.util.ArrayList;

import net.caffeinemc.mods.sodium.client.render.chunk.async.CullTask;

import org.melmevik.polydium.client.perf.SodiumCullTreePool;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Collects the tree arrays taken while the cull task runs, so they can be
 * released together once its results are no longer in use.
 */
@Mixin(value = CullTask.class, remap = false)
public abstract class MixinCullTaskTreePool implements SodiumCullTreePool.Owner {
    @Unique
    private final ArrayList<long[]> polydium$treeArrays = new ArrayList<>();

    @Override
    public ArrayList<long[]> polydium$treeArrays() {
        return polydium$treeArrays;
    }

    @Inject(method = "runTask", at = @At("HEAD"))
    private void polydium$collectTrees(CallbackInfoReturnable<?> cir) {
        SodiumCullTreePool.begin(polydium$treeArrays);
    }

    @Inject(method = "runTask", at = @At("RETURN"))
    private void polydium$stopCollecting(CallbackInfoReturnable<?> cir) {
        SodiumCullTreePool.end();
    }
}
