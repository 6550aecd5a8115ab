/*
 * Applies an empty mixin to Lightmap at priority 1500, adding nothing.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.client.renderer.Lightmap;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Lightmap.class, priority = 1500)
public class MixinVulkanDhLightmap {
}
