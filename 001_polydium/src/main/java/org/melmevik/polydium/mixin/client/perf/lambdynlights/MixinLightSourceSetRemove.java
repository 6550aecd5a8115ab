package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Placeholder mixin for LambDynLights. It is applied with @Pseudo and adds no
 * behaviour.
 */
@Pseudo
@Mixin(targets = "dev/lambdaurora/lambdynlights/LambDynLights", remap = false)
public abstract class MixinLightSourceSetRemove {}
