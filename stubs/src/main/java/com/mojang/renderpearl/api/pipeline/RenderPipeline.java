/* Stand-in for Minecraft's renderpearl RenderPipeline (26.x names, plain); the pipeline of the earlier render API generation is its base. */
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import net.minecraft.resources.Identifier;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.Set;
import java.util.Map;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.EnumMap;

public class RenderPipeline extends com.mojang.blaze3d.pipeline.RenderPipeline {
    private final Identifier location;
    private final Map<ShaderType, String> shaders;
    private final List<ColorTargetState> colorTargetStates;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology primitiveTopology;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final DepthStencilState depthStencilState;
    private final List<Object> bindGroupLayouts;
    private final ShaderDefines shaderDefines;

    RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.shaders = builder.shaders;
        this.colorTargetStates = builder.colorTargetStates;
        this.vertexFormat = builder.vertexFormat;
        this.primitiveTopology = builder.primitiveTopology;
        this.polygonMode = builder.polygonMode;
        this.cull = builder.cull;
        this.depthStencilState = builder.depthStencilState;
        this.bindGroupLayouts = builder.bindGroupLayouts;
        this.shaderDefines = new ShaderDefines(builder.defines);
    }

    public RenderPipeline() {
        this(new Builder());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public Map<ShaderType, String> getShaders() {
        return shaders;
    }

    public List<ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    public VertexFormat getVertexFormatBinding(int binding) {
        return vertexFormat;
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

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public List<Object> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    public static class Snippet {
    }

    public record ShaderDefines(Set<String> flags) {
    }

    public static class Builder extends com.mojang.blaze3d.pipeline.RenderPipeline.Builder {
        private Identifier location;
        private final Map<ShaderType, String> shaders = new EnumMap<>(ShaderType.class);
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
        private VertexFormat vertexFormat;
        private PrimitiveTopology primitiveTopology;
        private PolygonMode polygonMode;
        private boolean cull = true;
        private DepthStencilState depthStencilState;
        private final List<Object> bindGroupLayouts = new ArrayList<>();
        private final Set<String> defines = new LinkedHashSet<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return withVertexShader(shader.toString());
        }

        public Builder withVertexShader(String shader) {
            shaders.put(ShaderType.VERTEX, shader);
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return withFragmentShader(shader.toString());
        }

        public Builder withFragmentShader(String shader) {
            shaders.put(ShaderType.FRAGMENT, shader);
            return this;
        }

        public Builder withBindGroupLayout(Object layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            colorTargetStates.add(state);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        @Override
        public Builder withShaderDefine(String define) {
            defines.add(define);
            return this;
        }

        @Override
        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            this.polygonMode = mode;
            return this;
        }

        @Override
        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
