/*
 * Changes four pipeline field reads from class_10799, in every method of class_9975, according to
 * SkyFarPlane.isDrawing(). When it is true the read yields the far-plane pipeline, and otherwise
 * the stock value passes through. Because method = "*" is used, any method of the class that reads
 * these fields is affected. The HEAD and RETURN hooks on method_62303 bracket that method with
 * drawingSun(true) and drawingSun(false), so SkyFarPlane holds a flag that is set while the method
 * runs.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_9975;

import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While {@link SkyFarPlane} is drawing, swaps the sky, sunrise/sunset, star and celestial pipelines for its far-plane
 * variants, and marks when the sun body is being drawn.
 */
@Mixin(class_9975.class)
public abstract class MixinSkyFarPlane {

    /**
     * The returned value replaces only this read at the use site; the static field in class_10799
     * itself keeps the stock pipeline.
     */
    @ModifyExpressionValue(method = "*", at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56874:Lcom/mojang/blaze3d/pipeline/RenderPipeline;"))
                                            private RenderPipeline polydium$farSky(RenderPipeline pipeline) {
        return SkyFarPlane.isDrawing() ? SkyFarPlane.Pipelines.SKY : pipeline;
    }

    @ModifyExpressionValue(method = "*", at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56876:Lcom/mojang/blaze3d/pipeline/RenderPipeline;"))
                                            private RenderPipeline polydium$farSunrise(RenderPipeline pipeline) {
        return SkyFarPlane.isDrawing() ? SkyFarPlane.Pipelines.SUNRISE_SUNSET : pipeline;
    }

    @ModifyExpressionValue(method = "*", at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56877:Lcom/mojang/blaze3d/pipeline/RenderPipeline;"))
                                                private RenderPipeline polydium$farStars(RenderPipeline pipeline) {
        return SkyFarPlane.isDrawing() ? SkyFarPlane.Pipelines.STARS : pipeline;
    }

    @ModifyExpressionValue(method = "*", at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56878:Lcom/mojang/blaze3d/pipeline/RenderPipeline;"))
                                            private RenderPipeline polydium$farCelestial(RenderPipeline pipeline) {
        // Unlike the other three, the celestial replacement comes from a call rather than a
        // constant, so it can differ between reads.
        return SkyFarPlane.isDrawing() ? SkyFarPlane.celestial() : pipeline;
    }

    @Inject(method = "method_62303", at = @At("HEAD"))
    private void polydium$sunStart(CallbackInfo ci) {
        SkyFarPlane.drawingSun(true);
    }

    /**
     * Fires at each normal return of method_62303 and pairs with the HEAD hook, so the sun flag is
     * true only while that method runs.
     */
    @Inject(method = "method_62303", at = @At("RETURN"))
    private void polydium$sunEnd(CallbackInfo ci) {
        SkyFarPlane.drawingSun(false);
    }

}
