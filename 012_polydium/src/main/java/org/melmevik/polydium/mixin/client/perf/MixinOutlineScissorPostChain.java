/*
 * Gives OutlineScissor access to a post chain's pass list and, when the chain builds its frame
 * targets, turns off depth for the chain OutlineScissor treats as the outline chain. Other chains
 * keep whatever depth flag they request.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(PostChain.class)
public abstract class MixinOutlineScissorPostChain implements OutlineScissor.Passes {
    /**
     * The shadowed list is returned as is, so callers see the chain's own live list of passes.
     */
    @Shadow @Final private List<PostPass> passes;

    @Override
    public List<PostPass> polydium$passes() {
        return this.passes;
    }

    @ModifyArg(
            method = "addToFrame",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/resource/RenderTargetDescriptor;<init>(IIZI)V"),
            index = 2)
    private boolean polydium$dropOutlineDepth(boolean useDepth) {
        // Index 2 is the boolean argument of RenderTargetDescriptor(int, int, boolean, int). This
        // can only turn true into false and never requests depth that was not asked for.
        return useDepth && !OutlineScissor.isOutlineChain((PostChain) (Object) this);
    }
}
