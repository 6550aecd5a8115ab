/*
 * Wraps the profile lookup inside Gui.addInitialScreens. With the initialScreensProfile toggle on,
 * it reads Minecraft's pending profile future without waiting on it. The accessor cast is what
 * exposes that future.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.authlib.services.ProfileResult;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Gui.class)
public abstract class MixinInitialScreensProfile {
    // Uses the profile only if it has already been fetched instead of blocking on it.
    @WrapOperation(method = "addInitialScreens", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;getProfileResult"))
    private ProfileResult polydium$profileIfFetched(Minecraft minecraft, Operation<ProfileResult> original) {
        if (!PolydiumToggles.initialScreensProfile) return original.call(minecraft);
        // getNow(null) returns null while the fetch is still running, so in that case the wrapped
        // call receives null in place of a profile.
        return (ProfileResult) ((MinecraftProfileFutureAccessor) minecraft).polydium$profileFuture().getNow(null);
    }
}
