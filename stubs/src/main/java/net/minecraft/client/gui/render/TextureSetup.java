/*
 * Stand-in for Minecraft's TextureSetup (26.x names, plain). Both render API generations' views
 * fit it: the renderpearl views extend the earlier generation's.
 */
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Equal views and samplers don't make equal setups here, unlike Minecraft's record, which compares
 * components.
 */
public final class TextureSetup {
    private final GpuTextureView texure0;
    private final GpuSampler sampler0;
    private final GpuTextureView texure1;
    private final GpuSampler sampler1;
    private final GpuTextureView texure2;
    private final GpuSampler sampler2;

    private TextureSetup(GpuTextureView texure0, GpuSampler sampler0, GpuTextureView texure1, GpuSampler sampler1,
                         GpuTextureView texure2, GpuSampler sampler2) {
        this.texure0 = texure0;
        this.sampler0 = sampler0;
        this.texure1 = texure1;
        this.sampler1 = sampler1;
        this.texure2 = texure2;
        this.sampler2 = sampler2;
    }

    public static TextureSetup doubleTexture(GpuTextureView first, GpuSampler firstSampler, GpuTextureView second, GpuSampler secondSampler) {
        return new TextureSetup(first, firstSampler, second, secondSampler, null, null);
    }

    public static TextureSetup singleTextureWithLightmap(GpuTextureView texture, GpuSampler sampler, GpuTextureView lightmap, GpuSampler lightmapSampler) {
        return new TextureSetup(texture, sampler, null, null, lightmap, lightmapSampler);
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

    public GpuSampler sampler1() {
        return sampler1;
    }

    public GpuTextureView texure2() {
        return texure2;
    }

    public GpuSampler sampler2() {
        return sampler2;
    }

    public static TextureSetup noTexture() {
        return new TextureSetup(null, null, null, null, null, null);
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler, null, null, null, null);
    }
}
