/*
 * Increments the static GuiItemBake.textureTick counter at the start of every TextureManager tick.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.texture.TextureManager;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts texture manager ticks for {@link GuiItemBake}. */
@Mixin(TextureManager.class)
public class MixinGuiItemBakeTick {

    @Inject(method = "tick", at = @At("HEAD"))
    private void polydium$countTextureTick(CallbackInfo ci) {
        // Counted at HEAD, so a tick that returns early or throws is still counted.
        GuiItemBake.textureTick++;
    }
}
