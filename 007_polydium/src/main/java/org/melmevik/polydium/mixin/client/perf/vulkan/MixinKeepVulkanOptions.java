/*
 * Keeps the preferred graphics backend option in step with EarlyVulkan's stored choice. During
 * data fixing it captures the raw backend value before the fixer runs and writes it back onto
 * older option data. After construction it clears options that EarlyVulkan created and records the
 * loaded backend as the baseline. Each save then pushes a changed backend to EarlyVulkan, unless
 * it is already saved or vanilla OpenGL mode is still in effect.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.datafixers.DataFixer;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;

import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.early.EarlyVulkan;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Options.class, priority = 900)
public abstract class MixinKeepVulkanOptions {
    private static final String KEY = "preferredGraphicsBackend";
    /**
     * This is the backend last handed to EarlyVulkan. It stays null until the constructor
     * finishes, so any save before that changes nothing.
     */
    @Unique private PreferredGraphicsApi polydium$sharedBackend;

    @Shadow
    public abstract OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend();

    @WrapOperation(
        method = "dataFix",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/util/datafix/DataFixTypes;updateToCurrentVersion(Lcom/mojang/datafixers/DataFixer;Lnet/minecraft/nbt/CompoundTag;I)Lnet/minecraft/nbt/CompoundTag;")
    )
    private CompoundTag polydium$keepBackend(DataFixTypes type, DataFixer fixer, CompoundTag tag, int version, Operation<CompoundTag> original) {
        String api = EarlyVulkan.graphicsApi();
        // The value is read before the fixer runs because the fixer may change the tag. If the key
        // is absent and the api is "vulkan" or "opengl", the name is wrapped in double quotes, so
        // vulkan becomes "vulkan" with its quotes. Any other api gives null.
        @Nullable String backend = tag.getString(KEY).orElse(("vulkan".equals(api) || "opengl".equals(api)) ? '"' + api + '"' : null);
        CompoundTag fixed = original.call(type, fixer, tag, version);
        // The value is restored only below version 4892. A value containing "vulkan" is dropped
        // when EarlyVulkan.failed() is true, which leaves the fixer's result in place.
        if (version < 4892 && backend != null && (!backend.contains("vulkan") || !EarlyVulkan.failed())) fixed.putString(KEY, backend);
        return fixed;
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$removeCreatedOptions(Minecraft minecraft, File gameDirectory, CallbackInfo ci) {
        EarlyVulkan.removeCreatedOptions();
        // This snapshot, taken after loading, is what save compares against.
        this.polydium$sharedBackend = this.preferredGraphicsBackend().get();
    }

    @Inject(method = "save", at = @At("HEAD"))
    private void polydium$shareBackend(CallbackInfo ci) {
        PreferredGraphicsApi backend = this.preferredGraphicsBackend().get();
        // vanillaOpenGl is only ever cleared here, so picking any non-OpenGL backend ends vanilla
        // mode for the rest of the run.
        if (backend != PreferredGraphicsApi.OPENGL) EarlyVulkan.vanillaOpenGl = false;
        // Nothing is written in three cases: before construction ends, when the backend is
        // unchanged and EarlyVulkan reports it saved, or while vanillaOpenGl is still set.
        if (this.polydium$sharedBackend == null || (backend == this.polydium$sharedBackend && EarlyVulkan.graphicsApiSaved()) || EarlyVulkan.vanillaOpenGl) return;
        this.polydium$sharedBackend = backend;
        EarlyVulkan.setGraphicsApi(backend.getSerializedName());
    }
}
