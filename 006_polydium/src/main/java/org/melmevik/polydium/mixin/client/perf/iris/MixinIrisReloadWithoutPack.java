/*
 * When no shader pack is loaded, Iris is not in fallback mode, and shaders are either disabled or
 * have no pack name, Iris's reload is stopped right after its config has been initialized.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Iris full reload should only be needed when a shader pack is actually in use.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public class MixinIrisReloadWithoutPack {

    @Inject(method = "reload", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/config/IrisConfig;initialize()V", shift = At.Shift.AFTER), cancellable = true, require = 0)
    private static void polydium$skipReloadWithoutPack(CallbackInfo ci) {
        IrisConfig config = Iris.getIrisConfig();
        // All three conditions must hold. An enabled config that names a pack still lets the
        // reload run, so that pack can be loaded.
        if (Iris.getCurrentPack().isEmpty() && !Iris.isFallback() && (!config.areShadersEnabled() || config.getShaderPackName().isEmpty())) {
            ci.cancel();
        }
    }
}
