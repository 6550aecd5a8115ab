/*
 * Makes FancyMenu's PostPassScissor implement VulkanActive.Scissor without adding members, so its
 * instances pass the instanceof check when blur scissors are published.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "de/keksuccino/fancymenu/util/rendering/GuiBlurRenderer$PostPassScissor", remap = false)
public abstract class MixinVulkanFancyMenuScissor implements VulkanActive.Scissor {}
