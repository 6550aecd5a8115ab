/*
 * Routes Iris's bypass-setup handler on the command encoder through a per-encoder cache. The head
 * injection reads the pass's custom pass into an instance field, and the later lookup inside the
 * same handler call returns that field without calling the original. The field is overwritten on
 * each handler entry, so both steps must run in that order within one call. Every injection uses
 * require = 0 and expect = 0, so a missing Iris target leaves it unapplied instead of failing.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;

import net.irisshaders.iris.mixinterface.CustomPass;
import net.irisshaders.iris.mixinterface.RenderPassInterface;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reads the custom pass once at the head of Iris's iris$bypassSetup handler, reuses it for the later lookup
 * and drops the handler's lastPass store.
 */
@Mixin(targets = "net/minecraft/class_10860", priority = 1500)
public class MixinGlCommandEncoder {

	/**
	 * Fully qualified name of the Iris mixin; MixinSquared finds the handler by this class name
	 * plus the handler name.
	 */
	@Unique
	private static final String POLYDIUM$IRIS_MIXIN = "net.irisshaders.iris.mixin.MixinGlCommandEncoder";
	@Unique
	private static final String POLYDIUM$LAST_PASS = "lastPass";
	/**
	 * Name and descriptor of the call to wrap; remap = false at the use site keeps it unmapped.
	 */
	@Unique
	private static final String POLYDIUM$GET_CUSTOM_PASS = "iris$getCustomPass()Lnet/irisshaders/iris/mixinterface/CustomPass;";
	/**
	 * Custom pass from the latest handler entry on this encoder; it is not cleared afterwards.
	 */
	@Unique private CustomPass polydium$customPass;

	@TargetHandler(mixin = POLYDIUM$IRIS_MIXIN, name = "iris$bypassSetup")
	@Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), require = 0, expect = 0)
	private void polydium$readCustomPass(@Coerce Object pass, Collection<String> usedTextures, CallbackInfoReturnable<Boolean> shouldRenderKt, CallbackInfo ci) {
		// The Coerce parameter is the pass object the handler receives, cast to
		// RenderPassInterface to reach its custom pass.
		this.polydium$customPass = ((RenderPassInterface) pass).iris$getCustomPass();
	}

	/*
	* Returns the pass read at the head instead of looking it up again.
	*/
	@TargetHandler(mixin = POLYDIUM$IRIS_MIXIN, name = "iris$bypassSetup")
	@WrapOperation(
		method = "@MixinSquared:Handler",
		at = @At(value = "INVOKE", target = POLYDIUM$GET_CUSTOM_PASS, remap = false),
		require = 0, expect = 0
	)
	private CustomPass polydium$cachedCustomPass(@Coerce Object pass, Operation<CustomPass> original) {
		// original is never invoked, so the second lookup does no work and yields the value read
		// at HEAD.
		return this.polydium$customPass;
	}

	/*
	* Drops the static lastPass store inside the handler.
	*/
	@TargetHandler(mixin = POLYDIUM$IRIS_MIXIN, name = "iris$bypassSetup")
	@WrapOperation(
		method = "@MixinSquared:Handler",
		at = @At(value = "FIELD", target = POLYDIUM$LAST_PASS, opcode = Opcodes.PUTSTATIC, remap = false),
		require = 0, expect = 0
	)
	private void polydium$dropLastPass(@Coerce Object encoder, Operation<Void> original) {
	}
}
