/*
 * Increments the static GuiItemBake.textureTick by one at the head of every
 * class_1060.method_76322 call, keeping a running count of those calls that other code can compare
 * against.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1060;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1060.class)
public class MixinGuiItemBakeTick {
    @Inject(method = "method_76322", at = @At("HEAD"))
    private void polydium$countTextureTick(CallbackInfo ci) {
        GuiItemBake.textureTick += 1L;
    }
}
