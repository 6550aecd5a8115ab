/*
 * Implements OutlineScissor.Passes on the post chain, so OutlineScissor can read the chain's pass
 * list. It also edits how method_1261 creates render targets. The depth argument given to the
 * target constructor is cleared whenever OutlineScissor.dropsDepth, given the chain's field_1494
 * and the target name, returns true.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.class_279;
import net.minecraft.class_283;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

// Creates the chain's render targets without depth where OutlineScissor says the depth is not
// needed, and exposes the pass list to OutlineScissor.
@Mixin(class_279.class)
public abstract class MixinOutlineScissorPostChain implements OutlineScissor.Passes {

    @Shadow
    @Final
    private List<class_283> field_1497;

    @Shadow
    @Final
    private String field_1494;

    @Override
    public List<class_283> polydium$passes() {
        // Returns the shadowed field itself, not a copy.
        return field_1497;
    }

    @ModifyArg(
        method = "method_1261",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_6367;<init>(IIZZ)V"),
        index = 2
    )
    private boolean polydium$dropOutlineDepth(boolean useDepth, @Local(argsOnly = true) String target) {
        // Index 2 is the constructor's third argument. Depth can only be removed here, never
        // added. For example, useDepth true with dropsDepth true gives false, while useDepth false
        // gives false whatever dropsDepth says.
        return useDepth && !OutlineScissor.dropsDepth(field_1494, target);
    }
}
