package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_11684;
import net.minecraft.class_12076;
import net.minecraft.class_761;
import net.minecraft.class_9916;
import net.minecraft.class_9960;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the sky be drawn after the terrain: when {@link PolydiumToggles#deferredSky} is on and
 * {@link SkyFarPlane#canDefer} agrees, the sky pass is handed to {@link SkyFarPlane} instead of running, and
 * {@link #polydium$drawSkyAfterTerrain} draws it just before the dispatcher's {@code method_73002} call.
 */
@Mixin(class_761.class)
public abstract class MixinDeferredSky {
    @Shadow @Final private class_9960 field_53081;

    @WrapOperation(
            method = "method_62200",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9916;method_61929(Ljava/lang/Runnable;)V"))
    private void polydium$deferSky(class_9916 pass, Runnable sky, Operation<Void> original,
                                   @Local class_12076 state) {
        original.call(pass, (Runnable) () -> {
            if (PolydiumToggles.deferredSky && SkyFarPlane.canDefer(state, field_53081.field_53092 != null)) {
                SkyFarPlane.defer(sky);
            } else {
                sky.run();
            }
        });
    }

    @WrapOperation(
            method = "method_62214",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11684;method_73002()V"))
    private void polydium$drawSkyAfterTerrain(class_11684 dispatcher, Operation<Void> original) {
        if (SkyFarPlane.hasDeferred()) {
            SkyFarPlane.drawDeferred();
        }
        original.call(dispatcher);
    }
}
