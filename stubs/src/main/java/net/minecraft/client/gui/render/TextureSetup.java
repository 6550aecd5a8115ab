/* Stand-in for Minecraft's TextureSetup (26.x names, plain). */
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texure0, GpuSampler sampler0, GpuTextureView texure2, GpuSampler sampler2) {
}
