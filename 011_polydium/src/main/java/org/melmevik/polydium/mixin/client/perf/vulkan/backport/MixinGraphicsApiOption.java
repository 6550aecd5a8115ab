/*
 * Appends GraphicsApi.OPTION as one extra entry to the option array that method_75373 of class_446
 * returns.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Arrays;

import net.minecraft.class_446;
import net.minecraft.class_7172;

import org.melmevik.polydium.vulkan.GraphicsApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_446.class)
public class MixinGraphicsApiOption {

    @ModifyReturnValue(method = "method_75373", at = @At("RETURN"))
    private static class_7172<?>[] polydium$graphicsApi(class_7172<?>[] options) {
        // The copy is one slot longer and keeps every original option in place, so 5 options
        // become 6 with the new one at index 5.
        class_7172<?>[] withApi = Arrays.copyOf(options, options.length + 1);
        withApi[options.length] = GraphicsApi.OPTION;
        return withApi;
    }
}
