/*
 * Adds an int of bake flags to every ItemStackRenderState through the GuiItemBake.Access
 * interface. GuiItemBake sets bits with polydium$bake and reads them back, and clear resets them.
 * isAnimated also reports true when flags are set and GuiItemBake.animated agrees.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores bake flags on item render states, clears them with the state, and lets
 * {@link GuiItemBake#animated} mark baked items as animated.
 */
@Mixin(ItemStackRenderState.class)
public class MixinGuiItemBakeState implements GuiItemBake.Access {

    @Unique private int polydium$baked;

    @Override
    public void polydium$bake(int frame) {
        // The bits are ORed in, so repeated bakes accumulate until clear.
        this.polydium$baked |= frame;
    }

    @Override
    public int polydium$baked() {
        return this.polydium$baked;
    }

    @Inject(method = "clear", at = @At("TAIL"))
    private void polydium$clearBaked(CallbackInfo ci) {
        this.polydium$baked = 0;
    }

    @ModifyReturnValue(method = "isAnimated", at = @At("RETURN"))
    private boolean polydium$bakedAnimated(boolean animated) {
        // A true vanilla result short-circuits, and GuiItemBake.animated is consulted only for
        // states with at least one flag set.
        return animated
                || this.polydium$baked != 0 && GuiItemBake.animated((ItemStackRenderState) (Object) this, this.polydium$baked);
    }
}
