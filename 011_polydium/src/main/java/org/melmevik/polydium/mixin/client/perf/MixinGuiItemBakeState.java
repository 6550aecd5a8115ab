/*
 * Adds a bake bitmask to class_10444. It is filled by polydium$bake, reset to 0 at the end of
 * method_65605, and consulted when method_70948 returns.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_10444;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_10444.class)
public class MixinGuiItemBakeState implements GuiItemBake.Access {
    @Unique private int polydium$baked;

    @Override
    public void polydium$bake(int reason) {
        // OR keeps earlier reasons; for example, bake(2) then bake(1) leaves 3.
        this.polydium$baked |= reason;
    }

    @Override
    public int polydium$baked() {
        return this.polydium$baked;
    }

    @Inject(method = "method_65605", at = @At("TAIL"))
    private void polydium$clearBaked(CallbackInfo ci) {
        this.polydium$baked = 0;
    }

    @ModifyReturnValue(method = "method_70948", at = @At("RETURN"))
    private boolean polydium$bakedAnimated(boolean original) {
        // && binds tighter than ||, so GuiItemBake.animated runs only when the original result is
        // false and at least one bit is set.
        return original || this.polydium$baked != 0 && GuiItemBake.animated((class_10444) (Object) this, this.polydium$baked);
    }
}
