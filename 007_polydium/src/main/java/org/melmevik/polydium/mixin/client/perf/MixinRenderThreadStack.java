package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.RenderThreadStack;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes LWJGL's {@link MemoryStack} entry points (for example
 * {@code stackPush()}) running on the render thread to a pre-allocated
 * stack.
 */
@Mixin(value = MemoryStack.class, remap = false)
public class MixinRenderThreadStack {
    @WrapMethod(method = "stackGet")
    private static MemoryStack polydium$renderThreadStack(Operation<MemoryStack> original) {
        if (RenderThreadStack.isOwner()) return RenderThreadStack.stack();
        return original.call();
    }
}
