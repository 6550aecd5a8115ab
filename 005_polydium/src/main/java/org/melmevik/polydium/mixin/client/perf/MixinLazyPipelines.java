/*
 * Hooks method_62945 of class_10151. At its start, LazyPipelines.remember() runs. Each
 * precompilePipeline call inside the method is then wrapped, so the pipelines from
 * LazyPipelines.withRemembered are compiled first with the same source function. The HEAD
 * injection must come before any wrapped call, because the wrapper reads what remember() stored.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.systems.GpuDevice;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.class_10151;
import net.minecraft.class_2960;

import org.melmevik.polydium.client.perf.LazyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Precompiles the remembered lazy pipelines alongside each pipeline the shader manager
 * precompiles on reload.
 */
@Mixin(class_10151.class)
public abstract class MixinLazyPipelines {
    @Inject(method = "method_62945(Lnet/minecraft/class_10151$class_10153;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V", at = @At("HEAD"))
    private void polydium$rememberLazyPipelines(CallbackInfo ci) {
        LazyPipelines.remember();
    }

    /**
     * This wrapper runs for every precompilePipeline call in the method, so the remembered list is
     * compiled once per such call. The wrapped pipeline is still compiled after them, and its
     * result is the one returned.
     */
    @WrapOperation(method = "method_62945(Lnet/minecraft/class_10151$class_10153;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/GpuDevice;precompilePipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Ljava/util/function/BiFunction;)Lcom/mojang/blaze3d/pipeline/CompiledRenderPipeline;"))
    private CompiledRenderPipeline polydium$compileLazyPipelines(GpuDevice device, RenderPipeline pipeline, BiFunction<class_2960, ShaderType, String> source, Operation<CompiledRenderPipeline> original) {
        // compile the remembered lazy pipelines with the same shader source
        for (RenderPipeline lazy : LazyPipelines.withRemembered(List.of())) {
            // The returned compiled pipeline is not kept here; only the call to the device
            // matters.
            device.precompilePipeline(lazy, source);
        }
        return original.call(device, pipeline, source);
    }
}
