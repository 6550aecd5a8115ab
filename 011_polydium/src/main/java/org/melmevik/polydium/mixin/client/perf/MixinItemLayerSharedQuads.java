package org.melmevik.polydium.mixin.client.perf;

import java.util.List;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.melmevik.polydium.client.perf.SharedItemQuads;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lets a layer point at a shared quad list instead of its own. Its own list is kept aside and restored on clear; before
// the list is prepared for writing, the shared quads are copied into the layer's own list.
@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class MixinItemLayerSharedQuads implements SharedItemQuads {
    @Shadow @Mutable @Final
    private List<BakedQuad> quads;

    @Unique
    private List<BakedQuad> polydium$ownQuads;

    @Override
    public void polydium$shareQuads(final List<BakedQuad> quads) {
        if (this.polydium$ownQuads == null) {
            this.polydium$ownQuads = this.quads;
        }
        this.quads = quads;
    }

    @Inject(method = "clear", at = @At("HEAD"))
    private void polydium$dropSharedQuads(final CallbackInfo ci) {
        if (this.polydium$ownQuads != null) {
            this.quads = this.polydium$ownQuads;
            this.polydium$ownQuads = null;
        }
    }

    @Inject(method = "prepareQuadList", at = @At("HEAD"))
    private void polydium$copySharedQuads(final CallbackInfoReturnable<List<BakedQuad>> cir) {
        if (this.polydium$ownQuads != null) {
            final List<BakedQuad> shared = this.quads;
            this.quads = this.polydium$ownQuads;
            this.polydium$ownQuads = null;
            this.quads.addAll(shared);
        }
    }
}
