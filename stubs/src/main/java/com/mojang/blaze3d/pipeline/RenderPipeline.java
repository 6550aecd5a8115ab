/* Stand-in for Minecraft's RenderPipeline (plain). */
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private Identifier location;

    /**
     * location is never assigned, so this is always null here, unlike Minecraft, where it gives
     * the pipeline's identifier.
     */
    public Identifier getLocation() {
        return location;
    }
    public static Builder builder() {
        return new Builder();
    }

    /* Collects a pipeline's description; build gives a plain pipeline. */
    public static class Builder {
        /**
         * Each with-method here ignores its argument and build returns a bare pipeline, whereas
         * Minecraft's builder records each setting into the pipeline it builds.
         */
        public Builder withLocation(net.minecraft.class_2960 location) {
            return this;
        }

        public Builder withSampler(String sampler) {
            return this;
        }

        public Builder withShaderDefine(String define) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withVertexShader(net.minecraft.class_2960 shader) {
            return this;
        }

        public Builder withFragmentShader(net.minecraft.class_2960 shader) {
            return this;
        }

        public Builder withVertexFormat(com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.class_5596 mode) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline();
        }

        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return this;
        }

        public Builder withUniform(String name, net.minecraft.class_10789 type) {
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            return this;
        }

        public Builder withDepthWrite(boolean write) {
            return this;
        }

        public Builder withColorWrite(boolean write) {
            return this;
        }

        public Builder withDepthTestFunction(com.mojang.blaze3d.platform.DepthTestFunction function) {
            return this;
        }

        public Builder withLocation(net.minecraft.resources.Identifier location) {
            return this;
        }

        public Builder withVertexShader(net.minecraft.resources.Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(net.minecraft.resources.Identifier shader) {
            return this;
        }

        public Builder withUniform(String name, com.mojang.blaze3d.shaders.UniformType type) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withVertexFormat(com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode) {
            return this;
        }

        /**
         * Gives null here; Minecraft returns a Snippet holding the collected settings.
         */
        public Snippet buildSnippet() {
            return null;
        }

        public Builder withUniform(String name, net.minecraft.class_10789 type, com.mojang.blaze3d.textures.TextureFormat format) {
            return this;
        }

        public Builder withShaderDefine(String define, float value) {
            return this;
        }
    }

    /**
     * The snippet is ignored here, unlike Minecraft, which starts the builder from its settings.
     */
    public static Builder builder(Snippet snippet) {
        return new Builder();
    }

    public net.minecraft.class_2960 getVertexShader() {
        return null;
    }

    public net.minecraft.class_2960 getFragmentShader() {
        return null;
    }

    public Object getShaderDefines() {
        return null;
    }

    public Object getSamplers() {
        return null;
    }

    public Object getUniforms() {
        return null;
    }

    public java.util.Optional<BlendFunction> getBlendFunction() {
        return java.util.Optional.empty();
    }

    public com.mojang.blaze3d.platform.DepthTestFunction getDepthTestFunction() {
        // These getters return fixed values here, whatever the builder was given; Minecraft's
        // return the pipeline's own settings.
        return com.mojang.blaze3d.platform.DepthTestFunction.LEQUAL_DEPTH_TEST;
    }

    public Object getPolygonMode() {
        return null;
    }

    public boolean isCull() {
        return true;
    }

    public boolean isWriteColor() {
        return true;
    }

    public boolean isWriteAlpha() {
        return true;
    }

    public boolean isWriteDepth() {
        return true;
    }

    public Object getColorLogic() {
        return null;
    }

    public com.mojang.blaze3d.vertex.VertexFormat getVertexFormat() {
        return null;
    }

    public com.mojang.blaze3d.vertex.VertexFormat.class_5596 getVertexFormatMode() {
        return null;
    }

    /* A partial pipeline description. */
    public record Snippet(java.util.Optional<?> vertexShader, java.util.Optional<?> fragmentShader, java.util.Optional<?> shaderDefines,
                          java.util.Optional<?> samplers, java.util.Optional<?> uniforms, java.util.Optional<?> blendFunction,
                          java.util.Optional<?> depthTestFunction, java.util.Optional<?> polygonMode, java.util.Optional<?> cull,
                          java.util.Optional<?> writeColor, java.util.Optional<?> writeAlpha, java.util.Optional<?> writeDepth,
                          java.util.Optional<?> colorLogic, java.util.Optional<?> vertexFormat, java.util.Optional<?> vertexFormatMode) {
    }

    public com.mojang.renderpearl.api.pipeline.DepthStencilState getDepthStencilState() {
        return null;
    }
}
