/*
 * Wraps the isSpectator check inside Minecraft.shouldEntityAppearGlowing so that, on the client
 * thread, the answer is computed once per PerfClock.frame. That answer is reused for every further
 * entity checked in the same frame. The three fields hold the cache key and value and are written
 * only from the client thread.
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
 * Caches the {@code isSpectator()} result used by {@link Minecraft#shouldEntityAppearGlowing} once per
 * frame. The cache is keyed on both the frame counter and the player instance, so a different player
 * falls through to the real call.
 */
@Mixin(Minecraft.class)
public class MixinGlowSpectatorCache {

    /**
     * Frame of the last real call; -1 marks that nothing has been cached yet.
     */
    @Unique private long polydium$spectatorFrame = -1;
    @Unique private LocalPlayer polydium$spectatorPlayer;
    @Unique private boolean polydium$spectator;

    @WrapOperation(method = "shouldEntityAppearGlowing",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;isSpectator()Z"))
    private boolean polydium$spectatorOncePerFrame(LocalPlayer player, Operation<Boolean> original) {
        // only cache on the client thread
        if (!((Minecraft) (Object) this).isSameThread()) {
            return original.call(player);
        }
        long frame = PerfClock.frame;
        // A new frame or a different LocalPlayer instance misses, so a game mode change shows up
        // no later than the next frame.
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
