/* Stand-in for Minecraft's blaze3d RenderPassDescriptor (26.x names, plain). */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

public class RenderPassDescriptor {
    public record Attachment<T>(GpuTextureView textureView, T clearValue) {
    }

    private final Supplier<String> label;

    public List<Attachment<Optional<Vector4fc>>> colorAttachments = List.of();

    public Attachment<OptionalDouble> depthAttachment;

    public RenderPass.RenderArea renderArea;

    private RenderPassDescriptor(Supplier<String> label) {
        this.label = label;
    }

    public static RenderPassDescriptor create(Supplier<String> label) {
        return new RenderPassDescriptor(label);
    }

    public Supplier<String> label() {
        return label;
    }

    public List<Attachment<Optional<Vector4fc>>> colorAttachments() {
        return colorAttachments;
    }

    public Attachment<OptionalDouble> depthAttachment() {
        return depthAttachment;
    }
}
