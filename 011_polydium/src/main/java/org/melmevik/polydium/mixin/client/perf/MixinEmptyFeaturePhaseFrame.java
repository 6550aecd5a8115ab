/*
 * Wraps the prepared frame's executePhase so that a phase is dispatched only when the frame's
 * groupsByPhase map holds a key for it. For any other phase the call returns before the original
 * body runs. The check reads the map the frame already keeps and adds no state of its own.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.oit.OitStage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Skips {@link FeatureRenderDispatcher.PreparedFrame#executePhase} for a phase that has no entry in
 * {@code groupsByPhase}, so phases without submitted groups are not dispatched at all.
 */
@Mixin(FeatureRenderDispatcher.PreparedFrame.class)
public class MixinEmptyFeaturePhaseFrame {

    @Shadow
    @Final
    private Map<FeatureRenderPhase<?>, List<?>> groupsByPhase;

    /**
     * Lookup uses the map's own equals and hashCode on the phase. A phase whose key maps to an
     * empty list still passes the check and is executed.
     */
    @WrapMethod(method = "executePhase(Lnet/minecraft/client/renderer/feature/phase/FeatureRenderPhase;Lnet/minecraft/client/renderer/feature/FeatureFrameContext;Lnet/minecraft/client/renderer/oit/OitStage;Lcom/mojang/renderpearl/api/commands/RenderPass;)V")
    private void polydium$skipPhaseWithoutGroups(
        FeatureRenderPhase<?> phase,
        FeatureFrameContext context,
        OitStage oitStage,
        RenderPass renderPass,
        Operation<Void> original
    ) {
        if (!this.groupsByPhase.containsKey(phase)) {
            // Returning here skips the whole original method, including anything it would do for
            // the phase's context, OIT stage or render pass.
            return;
        }
        original.call(phase, context, oitStage, renderPass);
    }
}
