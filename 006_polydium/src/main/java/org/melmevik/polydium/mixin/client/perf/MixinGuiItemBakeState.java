/*
 * Adds a set of bake reasons to ItemStackRenderState. The set is cleared with the state and can
 * make isAnimated report true.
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

@Mixin(ItemStackRenderState.class)
public class MixinGuiItemBakeState implements GuiItemBake.Access {
    /**
     * Reasons are OR-ed together as bits, so repeated reasons do not add up; 0 means none.
     */
    @Unique
    private int polydium$baked;

    @Override
    public void polydium$bake(int reason) {
        this.polydium$baked |= reason;
    }

    @Override
    public int polydium$baked() {
        return this.polydium$baked;
    }

    @Inject(method = "clear", at = @At("TAIL"))
    private void polydium$clearBaked(CallbackInfo ci) {
        // The reset runs at the end of clear, so a reused render state starts with no reasons.
        this.polydium$baked = 0;
    }

    @ModifyReturnValue(method = "isAnimated", at = @At("RETURN"))
    private boolean polydium$bakedAnimated(boolean original) {
        // Because of short-circuiting, GuiItemBake.animated is called only when the original
        // result is false and at least one reason is set.
        return original || this.polydium$baked != 0 && GuiItemBake.animated((ItemStackRenderState) (Object) this);
    }
}
