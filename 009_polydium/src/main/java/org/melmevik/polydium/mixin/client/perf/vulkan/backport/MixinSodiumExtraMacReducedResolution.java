/*
 * Narrows Sodium Extra's reduced-framebuffer decision so it holds only when the original result is
 * true and the recorded SodiumExtraMac.window is reported high-DPI by SodiumExtraMac.isHighDpi.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.melmevik.polydium.vulkan.SodiumExtraMac;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "me/flashyreese/mods/sodiumextra/client/util/MacReducedResolution", remap = false)
public class MixinSodiumExtraMacReducedResolution {
    @ModifyReturnValue(method = "shouldReduceFramebuffer()Z", at = @At("RETURN"), remap = false, require = 0)
    private static boolean polydium$onlyHighDpi(boolean original) {
        // A zero window value returns false without calling isHighDpi, so reduction stays off
        // until MixinSodiumExtraMacWindow has stored a non-zero field_5187.
        return original && SodiumExtraMac.window != 0L && SodiumExtraMac.isHighDpi(SodiumExtraMac.window);
    }
}
