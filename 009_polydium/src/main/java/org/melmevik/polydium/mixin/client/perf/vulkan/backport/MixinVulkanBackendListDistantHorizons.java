/*
 * Adjusts Distant Horizons in two ways: it cancels creation of its Iris compatibility accessor,
 * and while VulkanActive.active is set it forces enum config values to BLAZE_3D. The injectors
 * target several classes with require = 0, so a target lacking a method just skips that injector.
 * @Pseudo lets this load when Distant Horizons is absent.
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
    private void polydium$skipIris(String modId, Class<?> accessorClass, Supplier<?> accessorConstructor, CallbackInfo ci) {
        // Cancels only when the id is exactly "iris"; every other mod's accessor is still created.
        if ("iris".equals(modId)) ci.cancel();
    }

    @Inject(method = "tryCreateModCompatAccessor([Ljava/lang/String;Ljava/lang/Class;Ljava/util/function/Supplier;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$skipIris(String[] modIds, Class<?> accessorClass, Supplier<?> accessorConstructor, CallbackInfo ci) {
        // Cancels when any id in the array is "iris". For example, {"x", "iris"} cancels, while
        // {"x"} runs.
        if (Arrays.asList(modIds).contains("iris")) ci.cancel();
    }

    @WrapOperation(method = {"setRenderingApiBindings", "<clinit>"}, at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/config/types/ConfigEntry;get()Ljava/lang/Object;"), require = 0)
    private static Object polydium$blazeOnVulkan(@Coerce Object entry, Operation<Object> original) {
        Object api = original.call(entry);
        // Affects every enum-valued ConfigEntry.get() at these call sites, not only rendering-API
        // entries; non-enum values and all values when Vulkan is inactive pass through.
        // Enum.valueOf throws IllegalArgumentException if the enum has no BLAZE_3D constant.
        return VulkanActive.active && api instanceof Enum<?> value ? Enum.valueOf(value.getDeclaringClass(), "BLAZE_3D") : api;
    }
}
