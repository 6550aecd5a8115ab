/*
 * Breaks one indexed draw over the element range [startIndex, endIndex) into segments, so that the
 * element list can be checked entry by entry while the original draw method is reused for each
 * piece. Without Vulkan, the original runs once with the full range. Priority 1500 orders this
 * wrapper against other mixins on the same class.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_11228;
import net.minecraft.class_276;

import org.melmevik.polydium.vulkan.OwoVulkan;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = class_11228.class, priority = 1500)
public class MixinVulkanOwoBlur {

    /**
     * Indexed by the same element numbers as startIndex and endIndex; OwoVulkan.isBlur is asked
     * about its entries.
     */
    @Shadow
    @Final
    private List<?> field_59915;

    // Draws each blur element as its own batch, after copying the current target into the blur input
    @WrapMethod(method = "method_71289")
    private void polydium$splitAtBlur(Supplier<String> label, class_276 mainRenderTarget, GpuBufferSlice fogBuffer, GpuBufferSlice dynamicTransforms, GpuBuffer indexBuffer, VertexFormat.class_5595 indexType, int startIndex, int endIndex, Operation<Void> original) {
        if (!VulkanActive.active) {
            original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType,
                    startIndex, endIndex);
            return;
        }
        // Example: range 0 to 5 with a blur element at 2 gives calls (0,2), a copy, (2,3), then
        // the tail call (3,5).
        int segStart = startIndex;
        for (int i = startIndex; i < endIndex; i++) {
            if (OwoVulkan.isBlur(this.field_59915.get(i))) {
                // This skips an empty segment when the range starts with a blur element or two
                // blur elements are adjacent.
                if (i > segStart) {
                    original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType,
                            segStart, i);
                }
                // The copy covers the target's full width and height. It runs after the previous
                // segment is drawn, so the blur input holds everything drawn before this element.
                RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                        mainRenderTarget.method_30277(), OwoVulkan.blurInput().method_30277(),
                        0, 0, 0, 0, 0, mainRenderTarget.field_1482, mainRenderTarget.field_1481);
                original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType,
                        i, i + 1);
                segStart = i + 1;
            }
        }
        // Draws whatever follows the last blur element. If none was found, this is one call over
        // the whole range.
        if (segStart < endIndex) {
            original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType,
                    segStart, endIndex);
        }
    }
}
