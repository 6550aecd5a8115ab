/* Stand-in for Minecraft's BindGroupLayout (Mojang names; plain). */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

public class BindGroupLayout {
    public record UniformDescription(String name, UniformType type) {
    }
}
