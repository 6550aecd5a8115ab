/*
 * Applies to ModelFeatureRenderer.Submit, but adds no members or injections.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ModelFeatureRenderer.Submit.class)
public abstract class MixinEtfSubmitDataPool {}
