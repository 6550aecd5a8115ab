/*
 * A second accessor on SpriteContents that reads and replaces the byMipLevel array. Its setter
 * repeats the one in SpriteContentsAccessor, so either interface can be used to swap the array.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SpriteContentsMipAccessor {
    @Accessor("byMipLevel")
    NativeImage[] polydium$byMipLevel();

    @Accessor("byMipLevel")
    void polydium$setByMipLevel(NativeImage[] value);
}
