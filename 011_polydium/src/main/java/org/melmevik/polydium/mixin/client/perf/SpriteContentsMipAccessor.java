package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link net.minecraft.client.renderer.texture.SpriteContents#byMipLevel}
 * so a sprite's mip images can be read and replaced.
 */
@Mixin(SpriteContents.class)
public interface SpriteContentsMipAccessor {
    @Accessor("byMipLevel")
    NativeImage[] polydium$byMipLevel();

    @Accessor("byMipLevel")
    void polydium$setByMipLevel(NativeImage[] byMipLevel);
}
