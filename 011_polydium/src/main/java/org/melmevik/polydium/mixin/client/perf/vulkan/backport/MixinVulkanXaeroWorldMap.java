/*
 * Redirects Xaero WorldMap texture and buffer transfers, GL finishes, GL queries and pixel access
 * to Vulkan code whenever VulkanActive.active is true at the moment of the call. HEAD injections
 * do the Vulkan work through XaeroVulkan or the RenderSystem device and then cancel, so the GL
 * body never runs. The WrapOperation and ModifyExpressionValue handlers swap a single call or
 * value and leave the rest of the method intact. When the flag is false, every handler hands
 * control back to Xaero's own code unchanged. Because of require = 0, a target method missing from
 * the installed Xaero version is skipped rather than failing the mixin.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.List;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.XaeroVulkan;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes Xaero's WorldMap texture/buffer transfers and GL queries to Vulkan
 * equivalents while the Vulkan backend is active.
 */
@Pseudo
@Mixin(targets = {
    "xaero/map/graphics/OpenGlHelper",
    "xaero/map/graphics/TextureUploader",
    "xaero/map/graphics/TextureUploadBenchmark",
    "xaero/map/graphics/GpuObjectDeleter",
    "xaero/map/MapLimiter",
    "xaero/map/file/export/PNGExporter",
    "xaero/map/region/MapTileChunk",
    "xaero/map/highlight/DimensionHighlighterHandler",
    "xaero/map/region/LeveledRegion",
    "xaero/map/region/texture/RegionTexture",
}, remap = false)
public class MixinVulkanXaeroWorldMap {

    // Copy the texture into the pack buffer with a device command encoder.
    @Inject(method = "copyTextureToBGRAPackBuffer", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$download(GpuTexture texture, GpuBuffer packBuffer,
            long packBufferOffset, CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        // A fresh command encoder is taken from the current device on each call, and the empty
        // callback means nothing extra runs when the copy completes.
        RenderSystem.getDevice()
            .createCommandEncoder()
            .copyTextureToBuffer(texture, packBuffer, packBufferOffset, () -> {
            }, 0);
        // Cancelling only after the Vulkan copy ensures that exactly one of the two paths runs.
        ci.cancel();
    }

    // This is the synchronous counterpart of the pack-buffer copy, and XaeroVulkan.downloadToBgra
    // fills the caller's ByteBuffer directly.
    @Inject(method = "downloadMapTextureToBGRABuffer", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$downloadSync(GpuTexture texture, ByteBuffer out,
            CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        XaeroVulkan.downloadToBgra(texture, out);
        ci.cancel();
    }

    @Inject(method = "copyBGRAUnpackBufferToMapTexture", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$upload(GpuBuffer unpackBuffer, GpuTexture texture, int level,
            TextureFormat internalFormat, int width, int height, int border, long offset,
            CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        // The whole-texture upload always starts at 0,0, and of all its arguments only width and
        // height are passed on to XaeroVulkan.
        XaeroVulkan.copyBufferToTexture(unpackBuffer, texture, 0, 0, width, height);
        ci.cancel();
    }

    @Inject(method = "copyBGRAUnpackBufferToSubMapTexture", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$uploadSub(GpuBuffer unpackBuffer, GpuTexture texture,
            int level, int xOffset, int yOffset, int width, int height, long offset, CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        // The offsets become the destination corner, so xOffset 16, yOffset 32 and size 64x64
        // write a 64x64 block whose top-left texel is at 16,32.
        XaeroVulkan.copyBufferToTexture(unpackBuffer, texture, xOffset, yOffset, width, height);
        ci.cancel();
    }

    @Inject(method = "uploadBGRABufferToMapTexture", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$write(ByteBuffer colorBuffer, GpuTexture texture,
            TextureFormat internalFormat, int width, int height, CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        // Here the CPU-side colour buffer goes straight into the texture, with no unpack buffer in
        // between.
        XaeroVulkan.writeToTexture(texture, colorBuffer, width, height);
        ci.cancel();
    }

    // Replace GL11.glFinish() with the Vulkan finish under Vulkan.
    @WrapOperation(method = {"uploadTextures", "post"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glFinish()V"),
        require = 0)
    private void polydium$finish(Operation<Void> original) {
        if (VulkanActive.active) {
            XaeroVulkan.finish();
        } else {
            original.call();
        }
    }

    // Close up to count buffers from the end of the list.
    @Inject(method = "deleteBuffers(Ljava/util/List;I)V", at = @At("HEAD"),
        cancellable = true, require = 0)
    private static void polydium$deleteBuffers(List<GpuBuffer> buffers, int count,
            CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        // A null list is left to Xaero's own method, because the handler returns before
        // cancelling.
        if (buffers == null) {
            return;
        }
        // The loop removes from the tail and stops at count or when the list empties. With 5
        // buffers and count 3, indexes 4, 3 and 2 are closed and 2 buffers remain. A count of 0 or
        // less closes nothing but still cancels.
        for (int i = 0; i < count && !buffers.isEmpty(); i++) {
            buffers.remove(buffers.size() - 1).close();
        }
        ci.cancel();
    }

    // Buffer unbinding has no meaning under Vulkan.
    @Inject(method = {"unbindPackBuffer", "unbindUnpackBuffer"}, at = @At("HEAD"),
        cancellable = true, require = 0)
    private static void polydium$skipUnbind(CallbackInfo ci) {
        if (VulkanActive.active) {
            ci.cancel();
        }
    }

    // Let deleteTextures take its delete path on the Vulkan backend too.
    @ModifyExpressionValue(method = "deleteTextures",
        at = @At(value = "INVOKE", target = "Lxaero/map/graphics/OpenGlHelper;isUsingOpenGL()Z"),
        require = 0)
    private static boolean polydium$deleteTexturesAnyBackend(boolean usingOpenGL) {
        // The OR makes the check false only when GL is not in use and Vulkan is inactive.
        return usingOpenGL || VulkanActive.active;
    }

    // Skip the VRAM probe under Vulkan.
    @Inject(method = "updateAvailableVRAM", at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$skipVram(CallbackInfo ci) {
        // Cancelling here leaves whatever VRAM figure Xaero already held.
        if (VulkanActive.active) {
            ci.cancel();
        }
    }

    // Answer glGetInteger with the device's max texture size under Vulkan.
    @WrapOperation(method = "export", require = 0,
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glGetInteger(I)I"))
    private int polydium$maxTextureSize(int pname, Operation<Integer> original) {
        // Under Vulkan, pname is ignored, so every glGetInteger inside export returns the device's
        // max texture size.
        return VulkanActive.active
            ? RenderSystem.getDevice().getMaxTextureSize()
            : original.call(pname);
    }

    // Submit pending work before waiting on the fence so it can complete.
    @WrapOperation(method = "export",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/GpuFence;awaitCompletion(J)Z"),
        require = 0)
    private boolean polydium$submitThenAwait(GpuFence fence, long timeout,
            Operation<Boolean> original) {
        if (VulkanActive.active) {
            XaeroVulkan.submit();
        }
        // The original await runs on both backends with the same fence and timeout; the only
        // Vulkan difference is the submit that comes before it.
        return original.call(fence, timeout);
    }

    // Pixel writes and reads go through XaeroVulkan.putColour / getColour under Vulkan.
    @WrapOperation(method = {"putColour", "applyChunkHighlightColors"}, require = 0,
        at = @At(value = "INVOKE", target = "Ljava/nio/ByteBuffer;putInt(II)Ljava/nio/ByteBuffer;"))
    private ByteBuffer polydium$putColour(ByteBuffer buffer, int pos, int colour,
            Operation<ByteBuffer> original) {
        // ByteBuffer.putInt is wrapped in both putColour and applyChunkHighlightColors.
        return VulkanActive.active
            ? XaeroVulkan.putColour(buffer, pos, colour)
            : original.call(buffer, pos, colour);
    }

    // The read side is wrapped only in applyChunkHighlightColors, pairing with the putColour wrap
    // in that same method.
    @WrapOperation(method = "applyChunkHighlightColors", require = 0,
        at = @At(value = "INVOKE", target = "Ljava/nio/ByteBuffer;getInt(I)I"))
    private int polydium$getColour(ByteBuffer buffer, int pos, Operation<Integer> original) {
        return VulkanActive.active
            ? XaeroVulkan.getColour(buffer, pos)
            : original.call(buffer, pos);
    }
}
