/*
 * Pseudo mixin on the braid window class that declares no members, and remap = false keeps the
 * target name unmapped.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "io/wispforest/owo/braid/core/BraidWindow", remap = false)
public class MixinVulkanOwoBraid {
}
