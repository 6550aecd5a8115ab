/*
 * Checks that outputWidth and outputHeight take their size from the depth attachment when the
 * descriptor's colour list holds only a null entry.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor.Attachment;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Vector4fc;
import org.junit.jupiter.api.Test;

/** A pass continued on the Vulkan back-port renders at the size of its attachments. */
class VulkanDeferralTest {
    @Test
    void passWithoutColourTakesTheDepthSize() {
        // The view reports 1024 by 512 for every mip level, so either size can be traced to its
        // source.
        GpuTextureView depth = new GpuTextureView() {
            @Override
            public int getWidth(int mipLevel) {
                return 1024;
            }

            @Override
            public int getHeight(int mipLevel) {
                return 512;
            }
        };
        // A typed null makes Arrays.asList build a list with one null element, not an empty list.
        Attachment<Optional<Vector4fc>> noColour = null;
        RenderPassDescriptor descriptor = new RenderPassDescriptor(() -> "shadow", Arrays.asList(noColour),
                new Attachment<>(depth, OptionalDouble.of(1)), null);
        // Both values come from the depth view: width 1024 and height 512.
        assertEquals(1024, VulkanDeferral.outputWidth(descriptor));
        assertEquals(512, VulkanDeferral.outputHeight(descriptor));
    }
}
