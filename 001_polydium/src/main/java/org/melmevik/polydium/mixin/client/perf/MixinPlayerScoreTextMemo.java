package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1007;
import net.minecraft.class_5250;
import net.minecraft.class_742;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Memoizes the score text built for a player's name tag: when the player's memo hands
 * back a reusable text it replaces the freshly built one, otherwise the new text is kept.
 */
@Mixin(class_1007.class)
public abstract class MixinPlayerScoreTextMemo {

    /**
     * Ordinal 2 picks the third append call in this method. Shifting the ordinal would memoize a
     * different piece of the name tag text.
     */
    @ModifyExpressionValue(method = "method_4213(Lnet/minecraft/class_742;Lnet/minecraft/class_2561;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5250;method_10852(Lnet/minecraft/class_2561;)Lnet/minecraft/class_5250;", ordinal = 2))
    private class_5250 polydium$reuseScoreText(class_5250 scoreText, @Local(argsOnly = true) class_742 player) {
        // The memo may hand back something other than this text type. Anything that fails the
        // instanceof check, null included, keeps the freshly built text.
        return ((NameTagReuse.Memo) player).polydium$reuseScoreText(scoreText) instanceof class_5250 reused ? reused : scoreText;
    }
}
