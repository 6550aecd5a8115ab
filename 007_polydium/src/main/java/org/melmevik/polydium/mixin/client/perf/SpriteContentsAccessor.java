/*
 * Gives read and write access to SpriteContents' originalImage, byMipLevel array, width and
 * height, and calls its getFrameCount method.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage polydium$originalImage();

    @Mutable
    @Accessor("originalImage")
    void polydium$setOriginalImage(NativeImage value);

    @Accessor("byMipLevel")
    void polydium$setByMipLevel(NativeImage[] value);

    @Mutable
    @Accessor("width")
    void polydium$setWidth(int value);

    @Mutable
    @Accessor("height")
    void polydium$setHeight(int value);

    /**
     * Invoker for getFrameCount, exposed under the name polydium$frameCount.
     */
    @Invoker("getFrameCount")
    int polydium$frameCount();
}
