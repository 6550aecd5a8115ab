/*
 * Exposes, through a Mixin accessor, the class_11231 value stored in comp_4050 of the nested
 * class_11228$class_11230.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.class_11231;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/class_11228$class_11230")
public interface GuiRendererDrawAccessor {
    @Accessor("comp_4050")
    class_11231 polydium$textureSetup();
}
