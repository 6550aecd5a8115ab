/*
 * Caches the local player's spectator check made inside the glow query, keyed on the PerfClock
 * frame counter and the player instance. Within one frame, only the first query for a given player
 * calls isSpectator. Calls from any thread other than the client's own bypass the cache and leave
 * its fields untouched.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Memoizes the {@link LocalPlayer#isSpectator()} check inside
 * {@code Minecraft#shouldEntityAppearGlowing}, which runs for every glow query. The result is cached
 * per {@link PerfClock} frame together with the player instance, on the client thread only.
 */
@Mixin(Minecraft.class)
public class MixinGlowSpectatorCache {

    /**
     * Starts at -1 so the first lookup misses unless PerfClock.frame is also -1.
     */
    @Unique
    private long polydium$spectatorFrame = -1L;

    @Unique
    private LocalPlayer polydium$spectatorPlayer;

    @Unique
    private boolean polydium$spectator;

    @WrapOperation(
        method = "shouldEntityAppearGlowing",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;isSpectator()Z"
        )
    )
    private boolean polydium$spectatorOncePerFrame(LocalPlayer player, Operation<Boolean> original) {
        if (!((Minecraft) (Object) this).isSameThread()) {
            return original.call(player);
        }
        long frame = PerfClock.frame;
        // The player is compared by reference, so a different LocalPlayer object misses even
        // within the same frame.
        if (frame == this.polydium$spectatorFrame && player == this.polydium$spectatorPlayer) {
            return this.polydium$spectator;
        }
        boolean spectator = original.call(player);
        this.polydium$spectatorFrame = frame;
        this.polydium$spectatorPlayer = player;
        this.polydium$spectator = spectator;
        return spectator;
    }
}
