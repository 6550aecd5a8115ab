/*
 * Wraps a draw method of class_11228 that renders elements from startIndex up to endIndex. Under
 * the Vulkan backend, every element that OwoVulkan.isBlur accepts is drawn on its own. Before each
 * such element, the texture from the main render target's method_30277 is copied into
 * OwoVulkan.blurInput(), so the blur input holds what was drawn before that element. When the flag
 * is clear, the original runs once over the whole range.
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

/**
 * Under Vulkan, splits the draw at each owo blur element: the stretch before it is drawn first,
 * the main target is then copied into the blur input, the blur element is drawn on its own, and
 * the remainder follows.
 */
@Mixin(value = class_11228.class, priority = 1500)
public class MixinVulkanOwoBlur {
    /**
     * Element list indexed by the same startIndex to endIndex range the wrapped method receives,
     * and each entry is checked with OwoVulkan.isBlur.
     */
    @Shadow
    @Final
    private List<?> field_59915;

    @WrapMethod(method = "method_71289")
    private void polydium$splitAtBlur(Supplier<String> label, class_276 mainRenderTarget, GpuBufferSlice fogBuffer, GpuBufferSlice dynamicTransforms, GpuBuffer indexBuffer, VertexFormat.class_5595 indexType, int startIndex, int endIndex, Operation<Void> original) {
        if (!VulkanActive.active) {
            original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType, startIndex, endIndex);
            return;
        }

        // segStart is the first element not yet drawn. For example, range 0 to 5 with a blur at 2
        // draws 0..2, copies, draws 2..3, then draws 3..5 after the loop.
        int segStart = startIndex;
        for (int i = startIndex; i < endIndex; i++) {
            if (!OwoVulkan.isBlur(this.field_59915.get(i))) continue;
            // The i > segStart test avoids an empty draw when the range starts with a blur element
            // or two blur elements are adjacent.
            if (i > segStart) original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType, segStart, i);
            // Passes field_1482 and field_1481 in the width and height positions with all offsets
            // at 0. It must run after the preceding segment is drawn and before the blur element,
            // or the copy misses that segment.
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                    mainRenderTarget.method_30277(), OwoVulkan.blurInput().method_30277(),
                    0, 0, 0, 0, 0, mainRenderTarget.field_1482, mainRenderTarget.field_1481);
            original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType, i, i + 1);
            segStart = i + 1;
        }
        // Draws whatever follows the last blur element, and is skipped when the range ended on a
        // blur element or was empty.
        if (segStart < endIndex) original.call(label, mainRenderTarget, fogBuffer, dynamicTransforms, indexBuffer, indexType, segStart, endIndex);
    }
}
