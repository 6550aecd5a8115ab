/*
 * Static invoker for class_4668's method_23517 taking a rotation; the throwing body is replaced
 * when the mixin applies.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_4668;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4668.class)
public interface GuiItemGlintTexturingInvoker {
    @Invoker("method_23517")
    static void polydium$setupGlintTexturing(float rotation) {
        throw new AssertionError();
    }
}
