/*
 * Replaces decomposeTemplate by replaying a part list from TranslationTemplate.parts, which is
 * given the translation string, the percent text constant and FormattedText::of. Integer parts are
 * argument indexes resolved through getArgument, and every other part is passed to the output as
 * FormattedText. A null part list sends the call to the original method unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.chat.contents.TranslatableFormatException;

import org.melmevik.polydium.client.perf.TranslationTemplate;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(TranslatableContents.class)
public abstract class MixinTranslationTemplateCache {

    @Shadow
    @Final
    private static FormattedText TEXT_PERCENT;

    /**
     * Shadowed, so calls bind to the target's own getArgument and this throwing body never runs.
     */
    @Shadow
    private FormattedText getArgument(int index) {
        throw new AssertionError();
    }

    @WrapMethod(method = "decomposeTemplate")
    private void polydium$replayTemplate(String translation, Consumer<FormattedText> output, Operation<Void> original) {
        final Object[] parts = TranslationTemplate.parts(translation, TEXT_PERCENT, FormattedText::of);
        if (parts == null) {
            original.call(translation, output);
            return;
        }
        // An IllegalArgumentException from getArgument or from the consumer is rethrown as this
        // translation's format error.
        try {
            for (final Object part : parts) {
                output.accept(part instanceof Integer argument ? this.getArgument(argument) : (FormattedText) part);
            }
        } catch (IllegalArgumentException e) {
            // report a bad argument as a format error of this translation
            throw new TranslatableFormatException((TranslatableContents) (Object) this, e);
        }
    }
}
