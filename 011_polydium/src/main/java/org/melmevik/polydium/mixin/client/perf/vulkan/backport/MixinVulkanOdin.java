package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// Targets Odin's NanoVG renderers; holds no injectors.
@Pseudo
@Mixin(
        targets = {
                "com.odtheking.odin.utils.ui.rendering.NVGRenderer",
                "com.odtheking.odin.utils.ui.rendering.NVGPIPRenderer$Companion",
        },
        remap = false
)
public class MixinVulkanOdin {
}
