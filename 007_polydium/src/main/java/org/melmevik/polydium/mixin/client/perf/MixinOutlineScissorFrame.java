/*
 * Runs an outline measurement at the very start of a prepared frame's executeOutline, before any
 * of that method's own work. OutlineScissor receives the frame's submit node storage, the
 * per-phase group map, and the owning dispatcher's feature renderers, which are reached through an
 * accessor cast on the outer instance.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FeatureRenderDispatcher.PreparedFrame.class)
public abstract class MixinOutlineScissorFrame {

    @Shadow private SubmitNodeStorage submitNodeStorage;
    @Shadow @Final private Map<FeatureRenderPhase<?>, List<?>> groupsByPhase;
    // synthetic outer-instance field of the inner class, shadowed by name
    @Shadow @Final FeatureRenderDispatcher this$0;

    @Inject(method = "executeOutline", at = @At("HEAD"))
    private void polydium$measureOutline(CallbackInfo ci) {
        // The accessor cast requires the dispatcher to implement OutlineScissorDispatcherAccessor.
        OutlineScissor.measure(this.submitNodeStorage, this.groupsByPhase, ((OutlineScissorDispatcherAccessor) this.this$0).polydium$featureRenderers());
    }

}
