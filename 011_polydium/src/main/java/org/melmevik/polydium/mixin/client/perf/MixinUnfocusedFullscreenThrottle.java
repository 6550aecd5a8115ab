/*
 * Wraps the Window.isIconified check inside FramerateLimitTracker.getThrottleReason, so that check
 * also reports true for some windows that are not minimized.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// An unfocused exclusive-fullscreen window is throttled as if it were minimized.
@Mixin(FramerateLimitTracker.class)
public abstract class MixinUnfocusedFullscreenThrottle {
    @WrapOperation(
        method = "getThrottleReason",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/platform/Window;isIconified()Z"
        )
    )
    private boolean polydium$unfocusedExclusiveFullscreen(final Window window, final Operation<Boolean> original) {
        // The original minimized check is tried first; otherwise the window must be unfocused,
        // fullscreen, and have its exclusiveFullscreen field set, read through
        // WindowExclusiveFullscreenAccessor, so a fullscreen window with that field false is not
        // throttled.
        return original.call(window) || (!window.isFocused() && window.isFullscreen() && ((WindowExclusiveFullscreenAccessor) window).polydium$exclusiveFullscreen());
    }
}
