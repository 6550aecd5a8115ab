/*
 * Replaces the close delay read by LevelLoadTracker.isLevelReady with 0 while
 * hideLevelLoadingScreen is on, so readiness no longer waits out that delay; with the toggle off
 * the stored delay is used as is.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.multiplayer.LevelLoadTracker;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelLoadTracker.class)
public abstract class MixinLevelLoadCloseDelay {
    @ModifyExpressionValue(method = "isLevelReady", at = @At(value = "FIELD", target = "Lnet/minecraft/client/multiplayer/LevelLoadTracker;closeDelayMs:J"))
    private long polydium$skipCloseDelay(long delay) {
        return PolydiumToggles.hideLevelLoadingScreen ? 0L : delay;
    }
}
