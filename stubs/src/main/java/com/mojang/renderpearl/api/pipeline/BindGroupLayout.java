/* Stand-in for Minecraft's renderpearl BindGroupLayout (26.x names; plain). */
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class BindGroupLayout {
    public record UniformDescription(String name, UniformType type, GpuFormat gpuFormat) {
    }
}
