/*
 * Pseudo mixin on the GpuTimeCollector class that declares no members, and remap = false keeps the
 * target name unmapped.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "io/tythee/GpuTimeCollector", remap = false)
public class MixinVulkanReflex {
}
