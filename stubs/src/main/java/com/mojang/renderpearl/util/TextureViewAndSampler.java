/* Stand-in for Minecraft's renderpearl TextureViewAndSampler (plain). */
package com.mojang.renderpearl.util;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureViewAndSampler(GpuTextureView textureView, GpuSampler sampler) {
}
