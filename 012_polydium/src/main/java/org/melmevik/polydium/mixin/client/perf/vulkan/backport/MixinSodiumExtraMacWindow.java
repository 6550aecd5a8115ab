/*
 * Publishes the game window's native handle to SodiumExtraMac, which the reduced-resolution check
 * reads.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.mojang.blaze3d.platform.Window;

import org.melmevik.polydium.vulkan.SodiumExtraMac;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public class MixinSodiumExtraMacWindow {

    @Shadow
    @Final
    private long handle;

    /**
     * Recorded at the head of both framebuffer size paths. The handle is set before any check
     * during a resize can run.
     */
    @Inject(method = {"refreshFramebufferSize", "onFramebufferResize"}, at = @At("HEAD"))
    private void polydium$rememberWindow(CallbackInfo ci) {
        SodiumExtraMac.window = handle;
    }
}
