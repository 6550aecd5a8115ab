/*
 * Swaps the layer passed to method_67992 in method_65584 for the class_4722.method_24074() layer,
 * but only when three things hold: the toggle is on, the requested layer is
 * class_4722.method_29382(), and both the tint check and the quad check pass. Tints are checked on
 * every call, while the quad scan runs once per instance and is kept in polydium$translucent.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.class_10430;
import net.minecraft.class_10444;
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
 * Moves item quads from the translucent layer to the cutout layer when every tint is fully
 * opaque and no quad's sprite has translucent pixels. The per-model result is cached.
 */
@Mixin(class_10430.class)
public abstract class MixinOpaqueItemCutout {
    /**
     * The layer is fetched once, when the mixin class initialises, and reused for every swap.
     */
    @Unique
    private static final class_1921 POLYDIUM_CUTOUT = class_4722.method_24074();

    @Shadow
    @Final
    private List<class_777> field_56959;
    /**
     * Has three states: 0 means not yet computed, 1 means translucent or no quads, and -1 means
     * all sprites are opaque.
     */
    @Unique
    private byte polydium$translucent;

    @ModifyArg(method = "method_65584", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10444$class_10446;method_67992(Lnet/minecraft/class_1921;)V"))
    private class_1921 polydium$cutoutOpaqueItem(class_1921 layer, @Local class_10444.class_10446 renderLayer) {
        // Any other requested layer is returned untouched, so only that one layer is ever swapped.
        if (!PolydiumToggles.opaqueItemCutout || layer != class_4722.method_29382()) {
            return layer;
        }
        for (int tint : ((ItemTintLayerAccessor) renderLayer).polydium$tintLayers()) {
            // A single tint whose method_61320 value is not 255 keeps the original layer. This
            // test is repeated on each call, since tints are not cached.
            if (class_9848.method_61320(tint) != 255) {
                return layer;
            }
        }
        byte translucent = polydium$translucent;
        if (translucent == 0) {
            // An empty quad list starts at 1, so a model with no quads keeps the original layer.
            // Otherwise the value starts at -1, and the first translucent sprite sets it to 1.
            translucent = field_56959.isEmpty() ? (byte) 1 : (byte) -1;
            for (class_777 quad : field_56959) {
                if (SpriteTransparency.hasTranslucent(quad.comp_3724())) {
                    translucent = 1;
                    break;
                }
            }
            polydium$translucent = translucent;
        }
        // For example, three quads with no translucent sprite give -1 and the cutout layer, while
        // an empty list gives 1 and the original layer.
        return translucent > 0 ? layer : POLYDIUM_CUTOUT;
    }
}
