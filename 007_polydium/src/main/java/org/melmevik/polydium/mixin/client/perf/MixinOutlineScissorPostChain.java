/*
 * Exposes a post chain's pass list to OutlineScissor. In addToFrame, the DEFAULT_DEPTH properties
 * read is replaced with null when OutlineScissor identifies this chain as the outline chain. Every
 * other chain keeps the default depth properties.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PostChain.class)
public abstract class MixinOutlineScissorPostChain implements OutlineScissor.Passes {

    @Shadow @Final private List<PostPass> passes;

    @Override
    public List<PostPass> polydium$passes() {
        return this.passes;
    }

    // the outline chain gets no depth attachment
    @ModifyExpressionValue(
        method = "addToFrame",
        at = @At(value = "FIELD", target = "Lcom/mojang/blaze3d/resource/RenderTargetDescriptor$TextureProperties;DEFAULT_DEPTH:Lcom/mojang/blaze3d/resource/RenderTargetDescriptor$TextureProperties;")
    )
    private RenderTargetDescriptor.TextureProperties polydium$dropOutlineDepth(RenderTargetDescriptor.TextureProperties depth) {
        // The double cast through Object is what lets the mixin instance be passed as its target
        // type PostChain.
        return OutlineScissor.isOutlineChain((PostChain) (Object) this) ? null : depth;
    }

}
