/*
 * Wraps the default reload of ResourceManagerReloadListener. A listener that also implements
 * PreparedLanguage.Access hands the preparation barrier, the resource manager from the shared
 * reload state and both executors to its own polydium$reload, and that future is returned as is.
 * Any other listener runs the original reload unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.melmevik.polydium.client.perf.PreparedLanguage;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Listeners implementing PreparedLanguage.Access reload through their own prepared path
 * (see PreparedLanguage); every other listener keeps the vanilla reload.
 */
@Mixin(ResourceManagerReloadListener.class)
public interface MixinPreparedLanguageReload {

    @WrapMethod(method = "reload")
    private CompletableFuture<Void> polydium$prepareLanguage(
            PreparableReloadListener.SharedState currentReload,
            Executor taskExecutor,
            PreparableReloadListener.PreparationBarrier preparationBarrier,
            Executor reloadExecutor,
            Operation<CompletableFuture<Void>> original
    ) {
        // The pattern match runs for every listener that uses this default method, so only
        // implementers of PreparedLanguage.Access leave the vanilla path.
        if (this instanceof PreparedLanguage.Access language) {
            return language.polydium$reload(preparationBarrier, currentReload.resourceManager(), taskExecutor, reloadExecutor);
        }
        return original.call(currentReload, taskExecutor, preparationBarrier, reloadExecutor);
    }
}
