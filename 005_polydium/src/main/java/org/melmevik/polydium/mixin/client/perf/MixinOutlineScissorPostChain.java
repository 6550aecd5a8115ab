/*
 * Lets OutlineScissor read a class_279's field_1497 pass list. In method_62234, it also turns off
 * the depth-buffer flag of the class_9923 being built when this chain is the outline chain.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;

import net.minecraft.class_279;
import net.minecraft.class_283;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Exposes a chain's post-pass list for the scissor logic and drops the depth buffer from
 * the outline chain's targets.
 */
@Mixin(class_279.class)
public abstract class MixinOutlineScissorPostChain implements OutlineScissor.Passes {
    @Shadow
    @Final
    private List<class_283> field_1497;

    @Override
    public List<class_283> polydium$passes() {
        // Returns the list itself, not a copy.
        return field_1497;
    }

    // index in the (I, I, Z, I) constructor, not the boolean-args ordinal
    @ModifyArg(method = "method_62234", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9923;<init>(IIZI)V"), index = 2)
    private boolean polydium$dropOutlineDepth(boolean useDepthBuffer) {
        // This can only narrow the flag: false stays false, and true becomes false for the outline
        // chain alone.
        return useDepthBuffer && !OutlineScissor.isOutlineChain((class_279) (Object) this);
    }
}
