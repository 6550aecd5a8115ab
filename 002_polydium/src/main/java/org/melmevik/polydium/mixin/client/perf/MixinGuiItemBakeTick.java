/*
 * Increments the static GuiItemBake.textureTick at the start of every class_1060.method_4622 call.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1060;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts texture ticks for {@link GuiItemBake}.
 */
@Mixin(class_1060.class)
public class MixinGuiItemBakeTick {

    /**
     * HEAD placement counts every call, including any that return early.
     */
    @Inject(method = "method_4622", at = @At("HEAD"))
    private void polydium$countTextureTick(CallbackInfo ci) {
        GuiItemBake.textureTick++;
    }
}
