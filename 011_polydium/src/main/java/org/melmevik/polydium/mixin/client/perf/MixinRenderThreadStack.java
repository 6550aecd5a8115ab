package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.RenderThreadStack;
import org.spongepowered.asm.mixin.Mixin;

// Hands the captured stack straight back to its owning thread instead of going through the regular per-thread lookup.
@Mixin(value = MemoryStack.class, remap = false)
public class MixinRenderThreadStack {
    @WrapMethod(method = "stackGet")
    private static MemoryStack polydium$renderThreadStack(Operation<MemoryStack> original) {
        RenderThreadStack.Owner owner = RenderThreadStack.owner();
        return owner != null && owner.thread() == Thread.currentThread() ? owner.stack() : original.call();
    }
}
