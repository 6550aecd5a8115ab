/* Stand-in for Minecraft's TextureSetup (26.x names, plain). */
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texure0, GpuSampler sampler0, GpuTextureView texure1, GpuSampler sampler1,
                           GpuTextureView texure2, GpuSampler sampler2) {
    public static TextureSetup doubleTexture(GpuTextureView first, GpuSampler firstSampler, GpuTextureView second, GpuSampler secondSampler) {
        return new TextureSetup(first, firstSampler, second, secondSampler, null, null);
    }
}
