/*
 * Supplies RenderThreadStack with the stack that the wrapped MemoryStack.stackGet later returns
 * directly when called on its owning thread.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.Minecraft;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.RenderThreadStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinRenderThreadStackCapture {
    // Captures the LWJGL stack of the thread that constructs Minecraft.
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$captureRenderThreadStack(CallbackInfo ci) {
        // If no owner is set yet, this wrapped stackGet falls through to the regular per-thread
        // lookup.
        RenderThreadStack.capture(MemoryStack.stackGet());
    }
}
