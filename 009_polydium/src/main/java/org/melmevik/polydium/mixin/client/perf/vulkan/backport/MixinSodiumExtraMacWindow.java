/*
 * Copies class_1041's field_5187 into the static SodiumExtraMac.window, which the
 * reduced-resolution hook in MixinSodiumExtraMacReducedResolution tests before reducing.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.class_1041;

import org.melmevik.polydium.vulkan.SodiumExtraMac;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1041.class)
public class MixinSodiumExtraMacWindow {
    @Shadow
    @Final
    private long field_5187;

    /**
     * Runs at the head of both methods, so the value is stored before their bodies run. Each call
     * overwrites the static, so the most recent instance's value wins.
     */
    @Inject(method = {"method_4483", "method_4504"}, at = @At("HEAD"))
    private void polydium$rememberWindow(CallbackInfo ci) {
        SodiumExtraMac.window = this.field_5187;
    }
}
