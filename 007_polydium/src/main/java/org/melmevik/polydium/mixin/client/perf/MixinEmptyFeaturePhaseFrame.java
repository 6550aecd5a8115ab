/*
 * Makes a prepared frame's executePhase return at once for a phase that has no key in
 * groupsByPhase, so the original body runs only for phases that have groups. The check looks only
 * at whether the key is present, so a phase mapped to an empty list still executes.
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
 * Skips executing a phase that has no entry in {@code groupsByPhase} for the
 * prepared frame.
 */
@Mixin(FeatureRenderDispatcher.PreparedFrame.class)
public class MixinEmptyFeaturePhaseFrame {
    /**
     * Shadowed for reading only; the wrapper queries membership and never changes the map.
     */
    @Shadow
    @Final
    private Map<FeatureRenderPhase<?>, List<?>> groupsByPhase;

    @WrapMethod(method = "executePhase(Lnet/minecraft/client/renderer/feature/phase/FeatureRenderPhase;Lnet/minecraft/client/renderer/feature/FeatureFrameContext;Lnet/minecraft/client/renderer/oit/OitStage;Lcom/mojang/renderpearl/api/commands/RenderPass;)V")
    private void polydium$skipPhaseWithoutGroups(FeatureRenderPhase<?> phase, FeatureFrameContext context, OitStage stage, RenderPass renderPass, Operation<Void> original) {
        // The lookup uses the map's key equality on the phase object. A miss returns without
        // calling the original, so nothing is executed for that phase, context, stage or render
        // pass.
        if (!this.groupsByPhase.containsKey(phase)) {
            return;
        }
        original.call(phase, context, stage, renderPass);
    }
}
