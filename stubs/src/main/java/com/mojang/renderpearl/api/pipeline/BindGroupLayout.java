/* Stand-in for Minecraft's renderpearl BindGroupLayout (26.x names; plain). */
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

/**
 * The builder ignores withUniform, so every layout built is empty.
 */
public class BindGroupLayout {
    public record UniformDescription(String name, UniformType type, GpuFormat gpuFormat) {
    }
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout();
        }
    }
}
