/*
 * Uses MixinSquared to patch Iris' iris$bypassSetup handler after it has been merged into
 * class_10860. At the handler's HEAD, the pass's CustomPass is read once into a field. The
 * handler's own iris$getCustomPass calls are then answered from that field, and its static write
 * to lastPass is discarded. The order matters: the field must be set at HEAD before any wrapped
 * call reads it. Every injector uses require = 0 and expect = 0, so nothing happens, and nothing
 * fails, when the handler is missing.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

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
 * Priority 1500 is above the default of 1000, so this mixin is applied after mixins at the default
 * priority.
 */
@Mixin(targets = "net/minecraft/class_10860", priority = 1500)
public class MixinGlCommandEncoder {
    @Unique private static final String POLYDIUM$IRIS_MIXIN = "net.irisshaders.iris.mixin.MixinGlCommandEncoder";
    @Unique private static final String POLYDIUM$LAST_PASS = "lastPass";
    @Unique private static final String POLYDIUM$GET_CUSTOM_PASS = "iris$getCustomPass()Lnet/irisshaders/iris/mixinterface/CustomPass;";
    /**
     * This field is written at the start of each handler run and read later in that same run.
     * Between runs it keeps the last pass's value.
     */
    @Unique private CustomPass polydium$customPass;

    @TargetHandler(mixin = POLYDIUM$IRIS_MIXIN, name = "iris$bypassSetup")
    @Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), require = 0, expect = 0)
    private void polydium$readCustomPass(@Coerce Object pass, CallbackInfoReturnable<Boolean> irisCir, CallbackInfo ci) {
        // The handler's pass argument must implement RenderPassInterface, or this cast throws
        // ClassCastException.
        polydium$customPass = ((RenderPassInterface) pass).iris$getCustomPass();
    }

    @TargetHandler(mixin = POLYDIUM$IRIS_MIXIN, name = "iris$bypassSetup")
    @WrapOperation(method = "@MixinSquared:Handler", at = @At(value = "INVOKE", target = POLYDIUM$GET_CUSTOM_PASS, remap = false), require = 0, expect = 0)
    private CustomPass polydium$cachedCustomPass(@Coerce Object pass, Operation<CustomPass> original) {
        // original is never called, so every iris$getCustomPass call in the handler returns the
        // single value read at HEAD.
        return polydium$customPass;
    }

    /**
     * The body is empty, so the PUTSTATIC is removed: this handler never assigns lastPass, and the
     * pass it would have stored is dropped.
     */
    @TargetHandler(mixin = POLYDIUM$IRIS_MIXIN, name = "iris$bypassSetup")
    @WrapOperation(method = "@MixinSquared:Handler", at = @At(value = "FIELD", target = POLYDIUM$LAST_PASS, opcode = Opcodes.PUTSTATIC, remap = false), require = 0, expect = 0)
    private void polydium$dropLastPass(@Coerce Object pass, Operation<Void> original) {
    }
}
