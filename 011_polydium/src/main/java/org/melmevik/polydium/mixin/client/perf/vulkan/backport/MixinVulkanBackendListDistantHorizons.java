/*
 * Adjusts Distant Horizons while this mod's Vulkan path may be in use. Compatibility accessors for
 * Iris are never created. While Vulkan is active, the rendering API value read from a config entry
 * is replaced with the same enum's BLAZE_3D constant. Every injector has require = 0, so target
 * classes that lack a method are skipped without error.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Arrays;
import java.util.function.Supplier;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
    "com/seibel/distanthorizons/common/AbstractModInitializer",
    "com/seibel/distanthorizons/common/wrappers/DependencySetup",
    "com/seibel/distanthorizons/common/render/blaze/util/BlazeDhVertexFormatUtil",
    "com/seibel/distanthorizons/core/util/math/Mat4f"
}, remap = false)
public class MixinVulkanBackendListDistantHorizons {

    @Inject(method = "tryCreateModCompatAccessor(Ljava/lang/String;Ljava/lang/Class;Ljava/util/function/Supplier;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$skipIris(String modId, Class<?> compatClass, Supplier<?> compatSupplier, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole accessor creation for the id "iris"; every other id
        // proceeds.
        if ("iris".equals(modId)) ci.cancel();
    }

    @Inject(method = "tryCreateModCompatAccessor([Ljava/lang/String;Ljava/lang/Class;Ljava/util/function/Supplier;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$skipIris(String[] modIds, Class<?> compatClass, Supplier<?> compatSupplier, CallbackInfo ci) {
        // The array overload is cancelled if any listed id is "iris", for example {"a", "iris"}.
        if (Arrays.asList(modIds).contains("iris")) ci.cancel();
    }

    @WrapOperation(method = {"setRenderingApiBindings", "<clinit>"}, at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/config/types/ConfigEntry;get()Ljava/lang/Object;"), require = 0)
    private static Object polydium$blazeOnVulkan(@Coerce Object entry, Operation<Object> original) {
        // The config entry is always read first, so the original lookup happens on both paths.
        Object api = original.call(entry);
        // BLAZE_3D is looked up by name in the value's own enum, so that enum type is not needed
        // here. Non-enum values, and all values when Vulkan is inactive, pass through.
        // Enum.valueOf throws IllegalArgumentException if that enum has no BLAZE_3D.
        return VulkanActive.active && api instanceof Enum<?> value
            ? Enum.valueOf(value.getDeclaringClass(), "BLAZE_3D")
            : api;
    }
}
