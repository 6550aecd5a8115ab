/*
 * Intercepts the value returned by the third method_10852 call (ordinal 2, counted from zero) in
 * class_1007's method_62604, and hands that freshly built score text to the rendered player, which
 * may return a memoized copy.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1007;
import net.minecraft.class_5250;
import net.minecraft.class_742;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1007.class)
public abstract class MixinPlayerScoreTextMemo {
    // Swaps the freshly built score text for the player's memoized copy when one is returned.
    @SuppressWarnings("UnresolvedMixinReference")
    @ModifyExpressionValue(
            method = "method_62604(Lnet/minecraft/class_742;Lnet/minecraft/class_10055;F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5250;method_10852(Lnet/minecraft/class_2561;)Lnet/minecraft/class_5250;", ordinal = 2)
    )
    private class_5250 polydium$reuseScoreText(class_5250 scoreText, @Local(argsOnly = true) class_742 player) {
        // A null or non-class_5250 result fails the instanceof pattern, so the fresh text is kept.
        // The cast expects the player to implement NameTagReuse.Memo.
        return ((NameTagReuse.Memo) player).polydium$reuseScoreText(scoreText) instanceof class_5250 reused ? reused : scoreText;
    }
}
