/*
 * Rewrites the render type argument given to a layer's method_67992 in method_65584. The type is
 * replaced only when the toggle is on, the type is the default from class_4722.method_29382, and
 * every tint is opaque. The translucency answer for the model's quads is computed on first need by
 * asking SpriteTransparency about each quad's sprite, then kept in a per-instance byte.
 * POLYDIUM_CUTOUT is built once and shared by all models.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.class_10430;
import net.minecraft.class_10444;
import net.minecraft.class_1059;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_4722;
import net.minecraft.class_777;
import net.minecraft.class_9848;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SpriteTransparency;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Swaps an item's default render type for a cutout one when all of its tints are fully opaque and
 * none of its quads' sprites have translucent pixels. Whether the quads are translucent is decided
 * once and cached per model.
 */
@Mixin(class_10430.class)
public abstract class MixinOpaqueItemCutout {
    @Unique private static final class_1921 POLYDIUM_CUTOUT =
            class_12249.method_75990(class_1059.field_64467);

    @Shadow @Final private List<class_777> field_56959;
    /**
     * Tri-state: 0 means not yet decided, 1 means translucent so the original type is kept, and -1
     * means the cutout may be used. It is never reset once set.
     */
    @Unique private byte polydium$translucent;

    @ModifyArg(method = "method_65584",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10444$class_10446;method_67992(Lnet/minecraft/class_1921;)V"))
    private class_1921 polydium$cutoutOpaqueItem(class_1921 type, @Local class_10444.class_10446 layer) {
        if (!PolydiumToggles.opaqueItemCutout) return type;
        // Reference comparison, so only the default type is ever swapped and any other type passes
        // through.
        if (type != class_4722.method_29382()) return type;

        for (int tint : ((ItemTintLayerAccessor) (Object) layer).polydium$tintLayers()) {
            // One tint whose method_61320 value is not 0xFF keeps the original type; an empty tint
            // list passes this check.
            if (class_9848.method_61320(tint) != 0xFF) return type;
        }

        byte state = this.polydium$translucent;
        if (state == 0) {
            // Assumes no translucency until a quad proves otherwise; the break stops at the first
            // translucent sprite.
            state = -1;
            if (this.field_56959.isEmpty()) {
                state = 1; // models without quads keep their original render type
            } else {
                for (class_777 quad : this.field_56959) {
                    if (SpriteTransparency.hasTranslucent(quad.comp_3724())) {
                        state = 1;
                        break;
                    }
                }
            }
            this.polydium$translucent = state;
        }

        return state > 0 ? type : POLYDIUM_CUTOUT;
    }
}
