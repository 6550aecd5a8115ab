/*
 * Wraps method_25931 of class_4013 so that any implementor that also implements
 * PreparedLanguage.Access reloads through polydium$reload. The class_1076 mixin adds that
 * interface. All other implementors run the original method unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;
import net.minecraft.class_4013;

import org.melmevik.polydium.client.perf.PreparedLanguage;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_4013.class)
public interface MixinPreparedLanguageReload {
    @WrapMethod(method = "method_25931")
    private CompletableFuture<Void> polydium$prepareLanguage(class_3302.class_4045 preparationBarrier, class_3300 manager, class_3695 prepareProfiler, class_3695 reloadProfiler, Executor taskExecutor, Executor reloadExecutor, Operation<CompletableFuture<Void>> original) {
        if (this instanceof PreparedLanguage.Access language) {
            // The prepare profiler is not passed on; polydium$reload reports only to the reload
            // profiler.
            return language.polydium$reload(preparationBarrier, manager, taskExecutor, reloadExecutor, reloadProfiler);
        }
        return original.call(preparationBarrier, manager, prepareProfiler, reloadProfiler, taskExecutor, reloadExecutor);
    }
}
