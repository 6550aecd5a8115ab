/*
 * Memoises Window.isIconified inside extractWindow for each PerfClock tick. The first call in a
 * tick queries the window and stores the answer, and later calls in that tick return the stored
 * value.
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
 * {@code GameRenderer.extractWindow} reads the window's iconified state at
 * most once per {@link PerfClock} tick; later reads within the same tick
 * reuse that value.
 */
@Mixin(GameRenderer.class)
public class MixinWindowMinimizedPoll {

    /**
     * -1 forces a real query on the first call, unless PerfClock.tick is itself -1.
     */
    @Unique
    private long polydium$minimizedTick = -1L;
    @Unique
    private boolean polydium$minimized;

    @WrapOperation(method = "extractWindow", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;isIconified()Z"))
    private boolean polydium$minimizedOncePerTick(Window window, Operation<Boolean> original) {
        final long tick = PerfClock.tick;
        // Any change of tick triggers a new query, so a minimize that happens during a tick is
        // seen only from the next tick on.
        if (tick != this.polydium$minimizedTick) {
            this.polydium$minimizedTick = tick;
            this.polydium$minimized = original.call(window);
        }
        return this.polydium$minimized;
    }
}
