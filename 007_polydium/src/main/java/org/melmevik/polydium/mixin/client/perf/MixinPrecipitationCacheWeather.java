/*
 * Targets WeatherEffectRenderer but declares no fields, methods or injections.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.WeatherEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(WeatherEffectRenderer.class)
public class MixinPrecipitationCacheWeather {
}
