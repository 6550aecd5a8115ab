/*
 * Gives every class_10444 a bitmask of bake reasons and a glint sprite, reached through
 * GuiItemBake.Access. Bits are only ever OR-ed in and are all cleared together at the end of
 * method_65605. The sprite is not cleared there and stays until overwritten. The method_70948
 * result is widened so a baked state can still report true.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_10444;
import net.minecraft.class_1058;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10444.class)
public class MixinGuiItemBakeState implements GuiItemBake.Access {

    @Unique
    private int polydium$baked;

    @Unique
    private class_1058 polydium$glintSprite;

    @Override
    public void polydium$bake(int reason) {
        // OR keeps earlier reasons: bake(2) then bake(1) leaves 3.
        this.polydium$baked |= reason;
    }

    @Override
    public int polydium$baked() {
        return this.polydium$baked;
    }

    @Override
    public void polydium$setGlintSprite(class_1058 sprite) {
        this.polydium$glintSprite = sprite;
    }

    @Override
    public class_1058 polydium$glintSprite() {
        return this.polydium$glintSprite;
    }

    @Inject(method = "method_65605", at = @At("TAIL"))
    private void polydium$clearBaked(CallbackInfo ci) {
        this.polydium$baked = 0;
    }

    /**
     * A baked state still counts as animated when {@link GuiItemBake} finds it animated.
     */
    @ModifyReturnValue(method = "method_70948", at = @At("RETURN"))
    private boolean polydium$bakedAnimated(boolean original) {
        // && binds tighter than ||, so GuiItemBake.animated is asked only when original is false
        // and some bit is set.
        return original || this.polydium$baked != 0 && GuiItemBake.animated((class_10444) (Object) this);
    }
}
