/*
 * Keeps the target's shouldReduceFramebuffer result true only for a recorded high-DPI window;
 * @Pseudo and require = 0 let loading go on when the target class or method is absent.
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

    @ModifyReturnValue(method = "shouldReduceFramebuffer()Z", at = @At("RETURN"), require = 0, remap = false)
    private static boolean polydium$onlyHighDpi(boolean original) {
        // The 0 check comes first so isHighDpi never sees an unset handle; original true with
        // window 0 gives false.
        return original && SodiumExtraMac.window != 0L && SodiumExtraMac.isHighDpi(SodiumExtraMac.window);
    }

}
