/*
 * Wraps each createTextureView call inside uploadInitialContents and hands back the last view when
 * the same texture object is asked for again. The two fields carry that pair across calls within
 * one upload, and the tail hook empties them so a later upload starts fresh.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Within one uploadInitialContents call, views of the same scratch texture are
// created once and reused; the stored reference is dropped when the call ends.
@Mixin(TextureAtlas.class)
public abstract class MixinAtlasScratchView {
    /**
     * Texture whose view was created last; compared by reference only.
     */
    @Unique private GpuTexture polydium$scratchTexture;
    /**
     * View created for the texture above and returned again on a repeat request.
     */
    @Unique private GpuTextureView polydium$scratchView;

    @WrapOperation(
            method = "uploadInitialContents",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/api/device/GpuDevice;createTextureView(Lcom/mojang/renderpearl/api/textures/GpuTexture;)Lcom/mojang/renderpearl/api/textures/GpuTextureView;"
            )
    )
    private GpuTextureView polydium$shareScratchView(GpuDevice device, GpuTexture texture, Operation<GpuTextureView> original) {
        // Only a repeat of the immediately preceding texture hits, so textures A, B, A create
        // three views.
        if (texture == polydium$scratchTexture) {
            return polydium$scratchView;
        }
        final GpuTextureView view = original.call(device, texture);
        // A new texture replaces the stored pair rather than adding to it.
        polydium$scratchTexture = texture;
        polydium$scratchView = view;
        return view;
    }

    /**
     * Runs at the normal end of uploadInitialContents.
     */
    @Inject(method = "uploadInitialContents", at = @At("TAIL"))
    private void polydium$forgetScratchView(CallbackInfo ci) {
        // Without this, a later upload could receive a view made during an earlier one.
        polydium$scratchTexture = null;
        polydium$scratchView = null;
    }
}
