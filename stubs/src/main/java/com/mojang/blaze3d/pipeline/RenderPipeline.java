/* Stand-in for Minecraft's RenderPipeline (plain). */
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {

    public static Builder builder() {
        return new Builder();
    }

    /* Collects a pipeline's description; build gives a plain pipeline. */
    public static class Builder {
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
    }
}
