/* Stand-in for Minecraft's renderpearl RenderPipeline (26.x names, plain); the pipeline of the earlier render API generation is its base. */
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

/**
 * The builder writes straight into one pipeline and build returns it unchecked, so building twice
 * returns the same object and later builder calls still change it.
 */
public class RenderPipeline extends com.mojang.blaze3d.pipeline.RenderPipeline {

    public static class Snippet {
    }

    private net.minecraft.resources.Identifier location;
    private final java.util.Map<ShaderType, net.minecraft.resources.Identifier> shaders = new java.util.EnumMap<>(ShaderType.class);
    private final java.util.List<ColorTargetState> colorTargetStates = new java.util.ArrayList<>();
    private final java.util.List<BindGroupLayout> bindGroupLayouts = new java.util.ArrayList<>();
    private final java.util.Map<Integer, com.mojang.blaze3d.vertex.VertexFormat> vertexBindings = new java.util.HashMap<>();
    private final java.util.Set<String> defines = new java.util.LinkedHashSet<>();
    private PrimitiveTopology primitiveTopology;
    private PolygonMode polygonMode;
    private boolean cull = true;
    private com.mojang.renderpearl.api.pipeline.DepthStencilState depthStencilState;

    public static Builder builder() {
        return new Builder();
    }

    public net.minecraft.resources.Identifier getLocation() {
        return location;
    }

    public java.util.Map<ShaderType, net.minecraft.resources.Identifier> getShaders() {
        return shaders;
    }

    public java.util.List<ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    public com.mojang.blaze3d.vertex.VertexFormat getVertexFormatBinding(int binding) {
        return vertexBindings.get(binding);
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public boolean isCull() {
        return cull;
    }

    public com.mojang.renderpearl.api.pipeline.DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public java.util.List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public ShaderDefines getShaderDefines() {
        return new ShaderDefines(java.util.Set.copyOf(defines));
    }

    public record ShaderDefines(java.util.Set<String> flags) {
    }

    /* Collects a pipeline's description; build gives a pipeline holding it. */
    public static class Builder extends com.mojang.blaze3d.pipeline.RenderPipeline.Builder {
        private final RenderPipeline pipeline = new RenderPipeline();

        public Builder withLocation(net.minecraft.resources.Identifier location) {
            pipeline.location = location;
            return this;
        }

        public Builder withVertexShader(net.minecraft.resources.Identifier shader) {
            pipeline.shaders.put(ShaderType.VERTEX, shader);
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", shader));
        }

        public Builder withFragmentShader(net.minecraft.resources.Identifier shader) {
            pipeline.shaders.put(ShaderType.FRAGMENT, shader);
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", shader));
        }

        @Override
        public Builder withShaderDefine(String define) {
            pipeline.defines.add(define);
            return this;
        }

        @Override
        public Builder withCull(boolean cull) {
            pipeline.cull = cull;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            pipeline.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            pipeline.colorTargetStates.add(state);
            return this;
        }

        public Builder withVertexBinding(int binding, com.mojang.blaze3d.vertex.VertexFormat format) {
            pipeline.vertexBindings.put(binding, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            pipeline.primitiveTopology = topology;
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            pipeline.polygonMode = mode;
            return this;
        }

        public Builder withDepthStencilState(com.mojang.renderpearl.api.pipeline.DepthStencilState state) {
            pipeline.depthStencilState = state;
            return this;
        }

        @Override
        public RenderPipeline build() {
            return pipeline;
        }

        /**
         * This overload records nothing, unlike the BindGroupLayout one.
         */
        public Builder withBindGroupLayout(Object layout) {
            return this;
        }
    }

    /**
     * The snippets passed here are ignored, so the builder starts empty.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }
}
