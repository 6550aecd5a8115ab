/*
 * Adds extra render pipelines to the precompile pass in class_10151.method_62945. At the head of
 * that method LazyPipelines.remember() runs first. Each later GpuDevice.precompilePipeline call is
 * then wrapped so that every pipeline from LazyPipelines.withRemembered(List.of()) is precompiled
 * before the pipeline the method asked for.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;

import java.util.List;

import net.minecraft.class_10151;
import net.minecraft.class_12289;

import org.melmevik.polydium.client.perf.LazyPipelines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10151.class)
public abstract class MixinLazyPipelines {
	@Inject(method = "method_62945(Lnet/minecraft/class_10151$class_10153;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V", at = @At("HEAD"))
	private void polydium$rememberLazyPipelines(CallbackInfo ci) {
		// Runs before any precompile call in the method, so its effect is in place when the
		// wrapper below first iterates.
		LazyPipelines.remember();
	}

	@WrapOperation(method = "method_62945(Lnet/minecraft/class_10151$class_10153;Lnet/minecraft/class_3300;Lnet/minecraft/class_3695;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/GpuDevice;precompilePipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_12289;)Lcom/mojang/blaze3d/pipeline/CompiledRenderPipeline;"))
	private CompiledRenderPipeline polydium$compileLazyPipelines(GpuDevice device, RenderPipeline pipeline, class_12289 source, Operation<CompiledRenderPipeline> original) {
		// The lazy pipelines reuse the same source argument. The loop runs again on every wrapped
		// call, not once per method call.
		for (RenderPipeline lazy : LazyPipelines.withRemembered(List.of())) {
			device.precompilePipeline(lazy, source);
		}
		// The original call still runs last, and its compiled pipeline is what the method
		// receives.
		return original.call(device, pipeline, source);
	}
}
