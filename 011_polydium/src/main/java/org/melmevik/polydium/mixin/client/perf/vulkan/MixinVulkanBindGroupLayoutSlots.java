/*
 * Gives each bind group layout a slot array derived from its entry list and exposes it through the
 * LayoutSlots interface. Callers can cast the layout and read the slots without recomputing them.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;

import java.util.List;

import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VulkanBindGroupLayout.class)
public abstract class MixinVulkanBindGroupLayoutSlots implements VulkanDynamicState.LayoutSlots {

    @Shadow
    public abstract List<VulkanBindGroupLayout.Entry> entries();

    @Unique
    private int[] polydium$slots;

    @Override
    public int[] polydium$slots() {
        int[] slots = polydium$slots;
        if (slots == null) {
            // Computed lazily and cached.
            slots = polydium$slots = VulkanDynamicState.slots(entries());
        }
        return slots;
    }
}
