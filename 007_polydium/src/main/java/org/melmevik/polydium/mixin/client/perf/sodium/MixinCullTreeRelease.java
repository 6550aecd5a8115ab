/*
 * Returns cull trees' pooled arrays once nothing still reads them. Every task whose result
 * consumeCullTaskResults fetches is added to a pending list. At the end of each such call, any
 * pending task whose frame matches neither the render tree nor the LOCAL, REGULAR or WIDE cull
 * result gives its tree arrays back to SodiumCullTreePool and leaves the list. Tasks still in use
 * stay pending for later calls.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.async.CullTask;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.CullType;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree;

import org.melmevik.polydium.client.perf.SodiumCullTreePool;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Returns a consumed cull task's tree arrays to the pool once neither the render
 * tree nor any cull result still belongs to the task's frame.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class MixinCullTreeRelease {
    @Shadow private SectionTree renderTree;
    @Shadow @Final private Map<CullType, SectionTree> cullResults;

    @Unique private final ArrayList<CullTask> polydium$consumedTasks = new ArrayList<>();

    @WrapOperation(
        method = "consumeCullTaskResults",
        at = @At(
            value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/async/CullTask;getResult()Ljava/lang/Object;"
        )
    )
    private Object polydium$trackTask(CullTask task, Operation<Object> original) {
        Object result = original.call(task);
        // Added only after getResult returns, so a task is tracked once its result has actually
        // been taken.
        polydium$consumedTasks.add(task);

        return result;
    }

    @Inject(method = "consumeCullTaskResults", at = @At("RETURN"))
    private void polydium$releaseDeadTrees(boolean waitForCompletion, CallbackInfo ci) {
        ArrayList<CullTask> tasks = polydium$consumedTasks;
        // Walks backwards so remove(i) only shifts entries already checked.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            CullTask task = tasks.get(i);
            if (!polydium$frameInUse(task.getFrame())) {
                // The cast holds because MixinCullTaskTreePool makes CullTask implement Owner.
                SodiumCullTreePool.release(((SodiumCullTreePool.Owner) task).polydium$treeArrays());
                tasks.remove(i);
            }
        }
    }

    @Unique
    private boolean polydium$frameInUse(int frame) {
        return polydium$isFrame(renderTree, frame)
            || polydium$isFrame(cullResults.get(CullType.LOCAL), frame)
            || polydium$isFrame(cullResults.get(CullType.REGULAR), frame)
            || polydium$isFrame(cullResults.get(CullType.WIDE), frame);
    }

    @Unique
    private static boolean polydium$isFrame(SectionTree tree, int frame) {
        // A missing tree counts as not in use; frames are compared by number, so any tree
        // reporting the task's frame keeps it pending.
        return tree != null && tree.getFrame() == frame;
    }
}
