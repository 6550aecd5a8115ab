/*
 * Draws the shadow copy of the text in the same pass as the text itself. The constructor hook
 * claims the pose parked by the entry mixin. The glyph wrapper then emits a shifted, darkened copy
 * before each glyph and records that glyph's shadow offset, and the effect wrapper reuses the
 * recorded offset for effect rectangles. When no pose was claimed, both wrappers only call
 * through.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_327;
import net.minecraft.class_379;
import net.minecraft.class_382;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.perf.SinglePassTextShadow;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Output half of the single-pass text shadow.
 *
 * <p>The pending shadow pose is taken when the output is constructed. When one was present, each
 * glyph and effect is first drawn shifted by the glyph's shadow offset, with its color scaled to a
 * quarter, under the shadow pose, and then drawn normally.
 */
@Mixin(targets = "net/minecraft/class_327$class_5232")
public abstract class MixinSinglePassTextShadowOutput {

    /**
     * Null means this output draws no shadow; the field is set once at construction and never
     * changed afterwards.
     */
    @Unique
    private Matrix4f polydium$shadowPose;

    /**
     * Starts at 1.0 so an effect drawn before any glyph still gets an offset; after that it holds
     * the offset of the last glyph accepted.
     */
    @Unique
    private float polydium$shadowOffset = 1.0F;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$takeShadowPose(CallbackInfo ci) {
        // Taking rather than reading empties the shared slot, so only this output uses the pose.
        this.polydium$shadowPose = SinglePassTextShadow.take();
    }

    @WrapOperation(
        method = "accept",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_1710(Lnet/minecraft/class_382;ZZFFFLorg/joml/Matrix4f;Lnet/minecraft/class_4588;FFFFI)V")
    )
    private void polydium$renderShadowWithGlyph(
        class_327 font, class_382 glyph, boolean bold, boolean italic, float boldOffset,
        float x, float y, Matrix4f pose, class_4588 buffer, float red, float green, float blue, float alpha, int light,
        Operation<Void> original, @Local class_379 info
    ) {
        final Matrix4f shadowPose = this.polydium$shadowPose;
        if (shadowPose != null) {
            // Example: a glyph at x 10, y 4 with offset 1.0 casts its shadow at 11, 5, and a red
            // of 0.8 is drawn as 0.2; alpha is kept.
            final float offset = this.polydium$shadowOffset = info.method_16800();
            original.call(
                font,
                glyph,
                bold,
                italic,
                boldOffset,
                x + offset,
                y + offset,
                shadowPose,
                buffer,
                red * 0.25F,
                green * 0.25F,
                blue * 0.25F,
                alpha,
                light
            );
        }
        // The shadow was written into the same buffer first, so the normal glyph is emitted after
        // it.
        original.call(font, glyph, bold, italic, boldOffset, x, y, pose, buffer, red, green, blue, alpha, light);
    }

    @WrapOperation(
        method = "method_27531",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_382;method_22944(Lnet/minecraft/class_382$class_328;Lorg/joml/Matrix4f;Lnet/minecraft/class_4588;I)V")
    )
    private void polydium$renderShadowWithEffect(
        class_382 white, class_382.class_328 effect, Matrix4f pose, class_4588 buffer, int light,
        Operation<Void> original
    ) {
        final Matrix4f shadowPose = this.polydium$shadowPose;
        if (shadowPose != null) {
            // The cast works because the accessor interface is mixed into this effect class.
            final BakedGlyphEffectAccessor face = (BakedGlyphEffectAccessor) effect;
            final float offset = this.polydium$shadowOffset;
            // A new effect is built rather than the existing one being changed, so the normal draw
            // below still gets the original corners and color; depth is copied unchanged.
            original.call(
                white,
                new class_382.class_328(
                    face.polydium$x0() + offset,
                    face.polydium$y0() + offset,
                    face.polydium$x1() + offset,
                    face.polydium$y1() + offset,
                    face.polydium$depth(),
                    face.polydium$r() * 0.25F,
                    face.polydium$g() * 0.25F,
                    face.polydium$b() * 0.25F,
                    face.polydium$a()
                ),
                shadowPose,
                buffer,
                light
            );
        }
        original.call(white, effect, pose, buffer, light);
    }
}
