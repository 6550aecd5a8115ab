/*
 * Replaces the default reload of resource-manager reload listeners for any listener that
 * implements PreparedLanguage.Access, handing the work to its own polydium$reload; every other
 * listener runs the unchanged reload. Because the wrapper sits on the interface's default method,
 * it only reaches implementers that do not override reload.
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
        if (this instanceof PreparedLanguage.Access language) {
            // Arguments are reordered, and only the resource manager is taken from the shared
            // reload state; the returned future stands in for the original reload's future.
            return language.polydium$reload(
                preparationBarrier,
                currentReload.resourceManager(),
                taskExecutor,
                reloadExecutor
            );
        }
        return original.call(currentReload, taskExecutor, preparationBarrier, reloadExecutor);
    }
}
