/*
 * Runs after RenderSystem.setShader returns and, while profiling records, attaches a readable name
 * to the program object that call produced.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_10156;
import net.minecraft.class_5944;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records a name for the program returned by {@code RenderSystem.setShader}, derived from the key
 * it was set from, so later draws can be labelled with it.
 */
@Mixin(RenderSystem.class)
public abstract class MixinGpuProfileLegacyShader {
	@Inject(method = "setShader(Lnet/minecraft/class_10156;)Lnet/minecraft/class_5944;", at = @At("RETURN"))
	private static void polydium$profileShader(class_10156 program, CallbackInfoReturnable<class_5944> cir) {
		// The name is "shader " followed by the key's comp_3113 value, and it is tied to the
		// returned object rather than to the key. With recording off, nothing is stored.
		if (GpuProfiler.recording) GpuProfiler.shaderName(cir.getReturnValue(), "shader " + program.comp_3113());
	}
}
