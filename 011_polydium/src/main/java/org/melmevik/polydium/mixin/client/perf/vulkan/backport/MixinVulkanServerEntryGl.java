/*
 * Empty mixin on a nested game class at priority 1500; it adds nothing to its target.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net/minecraft/class_4267$class_4270", priority = 1500)
public class MixinVulkanServerEntryGl {
}
