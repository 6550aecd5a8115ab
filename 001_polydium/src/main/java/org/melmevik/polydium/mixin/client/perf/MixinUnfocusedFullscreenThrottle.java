/*
 * Changes the value method_61937 reads from class_1041.method_61946, so it is also true while
 * method_4498 is true and the client's method_1569 is false.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_9919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_9919.class)
public abstract class MixinUnfocusedFullscreenThrottle {

    @WrapOperation(method = "method_61937", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1041;method_61946()Z"))
    private boolean polydium$unfocusedExclusiveFullscreen(class_1041 window, Operation<Boolean> original) {
        // also report true while the window is fullscreen but unfocused
        return original.call(window) || !class_310.method_1551().method_1569() && window.method_4498();
    }
}
