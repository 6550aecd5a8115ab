/* Stand-in for Minecraft's SamplerCache (26.x names, plain). */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public class SamplerCache {
    public GpuSampler getClampToEdge(FilterMode filter) {
        return null;
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return null;
    }
}
