/*
 * Declares an empty pseudo mixin on SkyFeatureRenderer that adds no members or injections.
 */
package org.melmevik.polydium.mixin.client.perf.skyboxify;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "btw/lowercase/skyboxify/skybox/renderer/SkyFeatureRenderer", remap = false)
public class MixinSkyFeatureRenderer {
}
