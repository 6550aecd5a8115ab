package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import org.melmevik.polydium.client.perf.BackgroundCleanup;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Hands the close body of a SPIRVModule to BackgroundCleanup instead of
 * running it on the calling thread.
 */
@Mixin(SPIRVModule.class)
public abstract class MixinShaderModuleBackgroundClose {
    @WrapMethod(method = "close")
    private void polydium$closeInBackground(Operation<Void> original) {
        BackgroundCleanup.run(original::call);
    }
}
