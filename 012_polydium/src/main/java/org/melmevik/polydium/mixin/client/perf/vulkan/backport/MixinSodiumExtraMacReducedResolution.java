/*
 * Narrows Sodium Extra's macOS reduced-framebuffer decision so it holds only when a window handle
 * is known and that window is high-DPI.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.melmevik.polydium.vulkan.SodiumExtraMac;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "me.flashyreese.mods.sodiumextra.client.util.MacReducedResolution", remap = false)
public class MixinSodiumExtraMacReducedResolution {

    /**
     * Pseudo with require = 0 lets this load when Sodium Extra is absent.
     */
    @ModifyReturnValue(
            method = "shouldReduceFramebuffer()Z",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private static boolean polydium$onlyHighDpi(boolean original) {
        // A handle of 0 means none has been recorded yet, so the result is false until the window
        // hook runs.
        return original && SodiumExtraMac.window != 0L && SodiumExtraMac.isHighDpi(SodiumExtraMac.window);
    }
}
