/*
 * Short-circuits FormattedBidiReorder.reorder right after it builds its SubStringSource. When the
 * default direction is left-to-right and LtrText reports the whole plain text as one left-to-right
 * run, the method returns at once. The result is a composite of a single substring spanning the
 * text, and the rest of reorder is skipped.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.resources.language.FormattedBidiReorder;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.SubStringSource;
import net.minecraft.util.FormattedCharSequence;

import org.melmevik.polydium.client.perf.LtrText;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FormattedBidiReorder.class)
public abstract class MixinLtrTextFastPath {
    @Inject(
        method = "reorder",
        at = @At(
            value = "INVOKE_ASSIGN",
            target = "Lnet/minecraft/network/chat/SubStringSource;create(Lnet/minecraft/network/chat/FormattedText;Lit/unimi/dsi/fastutil/ints/Int2IntFunction;Ljava/util/function/UnaryOperator;)Lnet/minecraft/network/chat/SubStringSource;"
        ),
        cancellable = true
    )
    private static void polydium$singleLtrRun(
        FormattedText text,
        boolean defaultRightToLeft,
        CallbackInfoReturnable<FormattedCharSequence> cir,
        @Local SubStringSource source
    ) {
        // A right-to-left default always goes through the full reorder.
        if (defaultRightToLeft) return;
        String plainText = source.getPlainText();
        // Text that is a single left-to-right run needs no bidi reordering.
        if (!LtrText.isSingleLtrRun(plainText)) return;
        // Example: for a five-character text the substring runs from 0 to 5, so the result holds
        // the whole text as one piece.
        cir.setReturnValue(FormattedCharSequence.composite(source.substring(0, plainText.length(), false)));
    }
}
