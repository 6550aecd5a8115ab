/*
 * Substitutes SkyFarPlane's own pipelines for four RenderPipeline constants read from class_10799,
 * in every method of class_9975, while SkyFarPlane.isDrawing() is true. Each handler replaces only
 * the value read from one static field, so outside that window each read yields the usual
 * pipeline. The four handlers are independent and share nothing but the isDrawing flag.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_9975;

import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Gives the four celestial draws the far-plane pipelines while SkyFarPlane is
 * drawing.
 */
@Mixin(class_9975.class)
public abstract class MixinSkyFarPlane {

    /**
     * method = "*" matches every method in class_9975 that reads field_56874, so each such read is
     * redirected during drawing, not just a single draw.
     */
    @ModifyExpressionValue(
            method = "*",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56874:Lcom/mojang/blaze3d/pipeline/RenderPipeline;")
    )
    private RenderPipeline polydium$farSky(RenderPipeline original) {
        // isDrawing is checked at every read rather than cached, so a read made after drawing
        // stops gets original back.
        return SkyFarPlane.isDrawing() ? SkyFarPlane.Pipelines.SKY : original;
    }

    @ModifyExpressionValue(
            method = "*",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56876:Lcom/mojang/blaze3d/pipeline/RenderPipeline;")
    )
    private RenderPipeline polydium$farSunrise(RenderPipeline original) {
        return SkyFarPlane.isDrawing() ? SkyFarPlane.Pipelines.SUNRISE_SUNSET : original;
    }

    @ModifyExpressionValue(
            method = "*",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56877:Lcom/mojang/blaze3d/pipeline/RenderPipeline;")
    )
    private RenderPipeline polydium$farStars(RenderPipeline original) {
        return SkyFarPlane.isDrawing() ? SkyFarPlane.Pipelines.STARS : original;
    }

    @ModifyExpressionValue(
            method = "*",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_10799;field_56878:Lcom/mojang/blaze3d/pipeline/RenderPipeline;")
    )
    private RenderPipeline polydium$farCelestial(RenderPipeline original) {
        return SkyFarPlane.isDrawing() ? SkyFarPlane.Pipelines.CELESTIAL : original;
    }
}
