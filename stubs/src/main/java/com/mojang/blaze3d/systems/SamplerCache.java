/* Stand-in for Minecraft's SamplerCache (26.x names, plain), with its lookup under its intermediary name; the 1.21.x line's class_12136 is its base. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache extends net.minecraft.class_12136 {
    /**
     * Each call builds a new sampler, where the game's SamplerCache hands back its cached
     * samplers.
     */
    public com.mojang.blaze3d.textures.GpuSampler method_75294(com.mojang.blaze3d.textures.FilterMode filter) {
        return new com.mojang.blaze3d.textures.GpuSampler();
    }

    /**
     * Always gives null in this stub; the game's cache returns a sampler here.
     */
    public com.mojang.renderpearl.api.textures.GpuSampler getClampToEdge(com.mojang.renderpearl.api.textures.FilterMode filter) {
        return null;
    }

    public com.mojang.blaze3d.textures.GpuSampler getRepeat(com.mojang.blaze3d.textures.FilterMode filter) {
        return new com.mojang.blaze3d.textures.GpuSampler();
    }

    public com.mojang.blaze3d.textures.GpuSampler getClampToEdge(com.mojang.blaze3d.textures.FilterMode filter) {
        return new com.mojang.blaze3d.textures.GpuSampler();
    }

    public com.mojang.blaze3d.textures.GpuSampler method_76520(com.mojang.blaze3d.textures.FilterMode filter, boolean mipmaps) {
        return new com.mojang.blaze3d.textures.GpuSampler();
    }
}
