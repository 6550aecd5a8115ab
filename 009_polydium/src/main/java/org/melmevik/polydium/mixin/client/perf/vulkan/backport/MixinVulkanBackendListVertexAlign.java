/*
 * Before VertexFormat.Builder.add appends the LINE_WIDTH element, rounds the builder's running
 * byte offset up to a multiple of 4 so that element starts on a 4-byte boundary; other elements
 * keep the offset as it stands.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VertexFormat.Builder.class)
public abstract class MixinVulkanBackendListVertexAlign {
    @Shadow private int offset;

    // Align the line width element to a 4-byte boundary
    @Inject(method = "add", at = @At("HEAD"))
    private void polydium$alignLineWidth(String name, VertexFormatElement element, CallbackInfoReturnable<VertexFormat.Builder> cir) {
        // (offset + 3) & ~3 rounds up: an offset of 13 becomes 16, while 12 stays 12.
        if (element == VertexFormatElement.LINE_WIDTH) offset = (offset + 3) & ~3;
    }
}
