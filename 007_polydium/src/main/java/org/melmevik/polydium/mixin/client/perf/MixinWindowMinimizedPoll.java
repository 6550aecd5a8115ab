/*
 * Wraps the Window.isIconified call in GameRenderer.extractWindow. The window is polled only when
 * PerfClock.tick differs from the tick of the last poll; otherwise the stored answer is returned.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.renderer.GameRenderer;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * GameRenderer.extractWindow reads Window.isIconified every frame. Poll it at most once per
 * tick and reuse that answer for the remaining frames of the same tick.
 */
@Mixin(GameRenderer.class)
public class MixinWindowMinimizedPoll {
    /**
     * -1 marks that no poll has happened yet, so the first call polls unless PerfClock.tick itself
     * reads -1.
     */
    @Unique
    private long polydium$minimizedTick = -1L;
    @Unique
    private boolean polydium$minimized;

    @WrapOperation(method = "extractWindow", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;isIconified()Z"))
    private boolean polydium$minimizedOncePerTick(Window window, Operation<Boolean> original) {
        long tick = PerfClock.tick;
        if (tick != this.polydium$minimizedTick) {
            this.polydium$minimizedTick = tick;
            // A minimize or restore that happens partway through a tick is seen only from the next
            // tick on.
            this.polydium$minimized = original.call(window);
        }
        return this.polydium$minimized;
    }
}
