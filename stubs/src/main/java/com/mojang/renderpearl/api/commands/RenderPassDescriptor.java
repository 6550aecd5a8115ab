/* Stand-in for Minecraft's RenderPassDescriptor (Mojang names; plain). */
package com.mojang.renderpearl.api.commands;

public class RenderPassDescriptor {

    public static class Attachment<T> {
        private final com.mojang.renderpearl.api.textures.GpuTextureView textureView;
        private final T clearValue;

        public Attachment(com.mojang.renderpearl.api.textures.GpuTextureView textureView, T clearValue) {
            this.textureView = textureView;
            this.clearValue = clearValue;
        }

        public com.mojang.renderpearl.api.textures.GpuTextureView textureView() {
            return textureView;
        }

        public T clearValue() {
            return clearValue;
        }
    }

    private final java.util.function.Supplier<String> label;
    private final java.util.List<Attachment<java.util.Optional<org.joml.Vector4fc>>> colorAttachments;
    private final Attachment<java.util.OptionalDouble> depthAttachment;
    private final RenderPass.RenderArea renderArea;

    public RenderPassDescriptor(java.util.function.Supplier<String> label, java.util.List<Attachment<java.util.Optional<org.joml.Vector4fc>>> colorAttachments,
            Attachment<java.util.OptionalDouble> depthAttachment, RenderPass.RenderArea renderArea) {
        this.label = label;
        this.colorAttachments = colorAttachments;
        this.depthAttachment = depthAttachment;
        this.renderArea = renderArea;
    }

    public java.util.function.Supplier<String> label() {
        return label;
    }

    public java.util.List<Attachment<java.util.Optional<org.joml.Vector4fc>>> colorAttachments() {
        return colorAttachments;
    }

    public Attachment<java.util.OptionalDouble> depthAttachment() {
        return depthAttachment;
    }

    public RenderPass.RenderArea renderArea() {
        return renderArea;
    }

    public RenderPassDescriptor(java.util.function.Supplier<String> label) {
        this(label, java.util.List.of(), null, null);
    }
}
