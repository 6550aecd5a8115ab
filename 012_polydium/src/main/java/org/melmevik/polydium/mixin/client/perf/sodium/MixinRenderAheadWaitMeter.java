/*
 * Wraps sodium's preRender handler, which sodium's mixin merges into Minecraft, calling
 * GpuWaitMeter.beginWait at its start and endWait at its return. MixinSquared's TargetHandler
 * points both injections at that handler, and require = 0 lets either one find no target without
 * failing the load.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.bawnorton.mixinsquared.TargetHandler;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times the wait inside sodium's {@code preRender} handler on {@link Minecraft}.
 *
 * Each hook is individually allowed to fail.
 */
@Mixin(value = Minecraft.class, priority = 1500)
public abstract class MixinRenderAheadWaitMeter {

    /**
     * Priority 1500 is above the default 1000, so this applies after sodium's mixin has placed the
     * handler in Minecraft.
     */
    @TargetHandler(mixin = "net.caffeinemc.mods.sodium.mixin.core.MinecraftMixin", name = "preRender")
    @Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), require = 0)
    private void polydium$beginFenceWait(final CallbackInfo ci) {
        GpuWaitMeter.beginWait();
    }

    @TargetHandler(mixin = "net.caffeinemc.mods.sodium.mixin.core.MinecraftMixin", name = "preRender")
    @Inject(method = "@MixinSquared:Handler", at = @At("RETURN"), require = 0)
    private void polydium$endFenceWait(final CallbackInfo ci) {
        /* With vsync on the wait is not recorded. */
        if (((Minecraft) (Object) this).options.enableVsync().get()) return;
        GpuWaitMeter.endWait();
    }

}
