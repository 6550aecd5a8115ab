/*
 * Adds GraphicsApi.OPTION as one extra entry to the class_7172 array returned by
 * class_446.method_75373. It leaves the original entries unchanged and in order.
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
        // copyOf grows the array by one and leaves the new last slot null until the next line
        // fills it. For example, 5 options become 6, with the graphics API option at index 5.
        class_7172<?>[] withApi = Arrays.copyOf(options, options.length + 1);
        withApi[options.length] = GraphicsApi.OPTION;
        return withApi;
    }
}
