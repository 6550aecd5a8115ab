/* Stand-in for Minecraft's renderpearl RenderPipeline (26.x names, plain); the pipeline of the earlier render API generation is its base. */
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline extends com.mojang.blaze3d.pipeline.RenderPipeline {

    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    public static class Snippet {
    }

    public static class Builder {
        public Builder withLocation(Identifier location) {
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withBindGroupLayout(Object layout) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline();
        }
    }
}
