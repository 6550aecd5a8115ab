/* Stand-in for the back-ported Vulkan backend's RenderPassDescriptor builder (a renderer: plain; keeps nothing). */
package org.melmevik.polydium.vulkan.compat;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

public class RenderPassDescriptor {
    public static RenderPassDescriptor create(Supplier<String> label) {
        return new RenderPassDescriptor();
    }

    public RenderPassDescriptor withColorAttachment(GpuTextureView view, Optional<Vector4fc> clearColor) {
        return this;
    }

    public RenderPassDescriptor withColorAttachment(GpuTextureView view) {
        return this;
    }

    public RenderPassDescriptor withUnusedColorAttachment() {
        return this;
    }

    public RenderPassDescriptor withDepthAttachment(GpuTextureView view, OptionalDouble clearDepth) {
        return this;
    }

    public RenderPassDescriptor withRenderArea(RenderArea area) {
        return this;
    }
}
