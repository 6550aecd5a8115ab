/* Stand-in for Minecraft's TextureSetup (26.x names, plain). */
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class TextureSetup {
    private final GpuTextureView texure0;
    private final GpuSampler sampler0;
    private final GpuTextureView texure1;
    private final GpuTextureView texure2;
    private final GpuSampler sampler2;

    private TextureSetup(GpuTextureView texure0, GpuSampler sampler0, GpuTextureView texure1, GpuTextureView texure2, GpuSampler sampler2) {
        this.texure0 = texure0;
        this.sampler0 = sampler0;
        this.texure1 = texure1;
        this.texure2 = texure2;
        this.sampler2 = sampler2;
    }

    public static TextureSetup doubleTexture(GpuTextureView texture0, GpuSampler sampler0, GpuTextureView texture1, GpuSampler sampler1) {
        return new TextureSetup(texture0, sampler0, texture1, null, null);
    }

    public GpuTextureView texure0() {
        return texure0;
    }

    public GpuSampler sampler0() {
        return sampler0;
    }

    public GpuTextureView texure1() {
        return texure1;
    }

    public GpuTextureView texure2() {
        return texure2;
    }

    public GpuSampler sampler2() {
        return sampler2;
    }
}
