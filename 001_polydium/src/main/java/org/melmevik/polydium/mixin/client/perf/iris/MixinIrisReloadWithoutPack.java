/*
 * Runs inside Iris's static reload, just after IrisConfig.initialize has been called, and ends the
 * reload there when there is nothing to load. The handler reads Iris's current pack, fallback flag
 * and the config, so the decision uses the config values that were just initialized.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Iris#reload right after the config is initialized when no shader pack
 * is loaded, the fallback pipeline is not active, and shaders are either
 * disabled or no shader pack name is configured.
 */
@Pseudo
@Mixin(targets = "net/irisshaders/iris/Iris", remap = false)
public class MixinIrisReloadWithoutPack {
    /**
     * require = 0 makes Mixin skip this injector instead of failing when the initialize call is
     * not found in reload.
     */
    @Inject(
        method = "reload",
        at = @At(
            value = "INVOKE",
            target = "Lnet/irisshaders/iris/config/IrisConfig;initialize()V",
            shift = At.Shift.AFTER
        ),
        cancellable = true,
        require = 0
    )
    private static void polydium$skipReloadWithoutPack(CallbackInfo ci) {
        // Read after initialize because Shift.AFTER places the handler just past that call.
        IrisConfig config = Iris.getIrisConfig();

        // No pack loaded, not running a fallback pipeline, and shaders are off or
        // no pack is selected: skip the reload.
        if (Iris.getCurrentPack().isEmpty() && !Iris.isFallback() &&
            (!config.areShadersEnabled() || config.getShaderPackName().isEmpty())) {
            // Cancelling returns from reload before any of its later steps run. With shaders
            // enabled and a pack name set, reload carries on even though no pack is loaded yet.
            ci.cancel();
        }
    }
}
