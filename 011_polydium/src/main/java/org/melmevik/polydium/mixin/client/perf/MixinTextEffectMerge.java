package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.TextEffectRun;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Vanilla emits one underline/strikethrough quad per glyph. This merges runs
 * of adjacent, identical effect characters into a single quad.
 *
 * <p>Merging replaces the run's earlier effect via a {@code set} instead of
 * {@code add}, and still reports the merged quad's bounds to markSize.
 */
@Mixin(targets = "net.minecraft.client.gui.Font$PreparedTextBuilder")
public abstract class MixinTextEffectMerge {

    @Shadow
    private List<TextRenderable> effects;

    @Shadow
    protected abstract void markSize(float left, float top, float right, float bottom);

    @Unique
    private final TextEffectRun polydium$strikethrough = new TextEffectRun();
    @Unique
    private final TextEffectRun polydium$underline = new TextEffectRun();
    /**
     * The run the next quad was evaluated against (set by the extend wrappers
     * before {@code addEffect} runs, consumed by the {@code @WrapMethod}).
     */
    @Unique
    private TextEffectRun polydium$pending;

    @WrapOperation(method = "accept(ILnet/minecraft/network/chat/Style;Lnet/minecraft/client/gui/font/glyphs/BakedGlyph;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/font/glyphs/EffectGlyph;createEffect(FFFFFIIF)Lnet/minecraft/client/gui/font/TextRenderable;", ordinal = 0))
    private TextRenderable polydium$extendStrikethrough(EffectGlyph effectGlyph, float x0, float y0, float x1, float y1, float depth, int color, int dropShadowColor, float dropShadowOffset, Operation<TextRenderable> original) {
        x0 = polydium$extend(this.polydium$strikethrough, x0, y0, x1, y1, depth, color, dropShadowColor, dropShadowOffset);
        return original.call(effectGlyph, x0, y0, x1, y1, depth, color, dropShadowColor, dropShadowOffset);
    }

    @WrapOperation(method = "accept(ILnet/minecraft/network/chat/Style;Lnet/minecraft/client/gui/font/glyphs/BakedGlyph;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/font/glyphs/EffectGlyph;createEffect(FFFFFIIF)Lnet/minecraft/client/gui/font/TextRenderable;", ordinal = 1))
    private TextRenderable polydium$extendUnderline(EffectGlyph effectGlyph, float x0, float y0, float x1, float y1, float depth, int color, int dropShadowColor, float dropShadowOffset, Operation<TextRenderable> original) {
        x0 = polydium$extend(this.polydium$underline, x0, y0, x1, y1, depth, color, dropShadowColor, dropShadowOffset);
        return original.call(effectGlyph, x0, y0, x1, y1, depth, color, dropShadowColor, dropShadowOffset);
    }

    @Unique
    private float polydium$extend(TextEffectRun run, float x0, float y0, float x1, float y1, float depth, int color, int dropShadowColor, float dropShadowOffset) {
        // remember which run the upcoming addEffect belongs to
        this.polydium$pending = run;
        if (PolydiumToggles.textEffectMerge && run.continues(x0, y0, y1, depth, color, dropShadowColor, dropShadowOffset)) {
            run.x1 = x1;
            run.extended = true;
            // stretch the quad back to the start of the run
            return run.x0;
        }
        run.start(x0, y0, x1, y1, depth, color, dropShadowColor, dropShadowOffset);
        return x0;
    }

    @WrapMethod(method = "addEffect")
    private void polydium$replaceExtendedEffect(TextRenderable effect, Operation<Void> original) {
        final TextEffectRun run = this.polydium$pending;
        this.polydium$pending = null;
        if (run != null && run.extended) {
            // overwrite the run's earlier quad with the stretched one
            this.effects.set(run.index, effect);
            this.markSize(effect.left(), effect.top(), effect.right(), effect.bottom());
            return;
        }
        if (run != null) {
            // base effect: vanilla appends it, so its index is wherever the
            // effects list currently ends (null until the first add)
            run.index = this.effects == null ? 0 : this.effects.size();
        }
        original.call(effect);
    }
}
