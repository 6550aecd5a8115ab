/* Stand-in for Minecraft's renderpearl TextureViewAndSampler (26.x names, plain). */
package com.mojang.renderpearl.util;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureViewAndSampler(GpuTextureView view, GpuSampler sampler) {
}
