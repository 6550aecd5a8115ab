package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.textures.GpuTexture;

import org.lwjgl.opengl.GL11;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.melmevik.polydium.vulkan.XaeroVulkan;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes Xaero's Minimap / WorldMap GL helper calls to Vulkan analogues while
 * the Vulkan backend is active.
 */
@Pseudo
@Mixin(targets = {
    "xaero/common/exception/OpenGLException",
    "xaero/common/graphics/OpenGlHelper",
    "xaero/map/exception/OpenGLException",
    "xaero/map/graphics/OpenGlHelper",
    "xaero/hud/minimap/radar/icon/RadarIconManager",
    "xaero/hud/minimap/radar/icon/creator/render/form/model/part/RadarIconModelPartPrerenderer",
    "xaero/hud/minimap/radar/icon/creator/render/trace/EntityRenderTracer",
    "xaero/common/graphics/renderer/multitexture/MultiTextureRenderTypeRendererProvider",
    "xaero/map/graphics/renderer/multitexture/MultiTextureRenderTypeRendererProvider",
}, remap = false)
public class MixinVulkanXaero {

    // No GL error state under Vulkan.
    @Inject(method = "checkGLError", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$skipGlError(CallbackInfo ci) {
        if (VulkanActive.active) {
            ci.cancel();
        }
    }

    // Generate mipmaps through the Vulkan helper instead of GL.
    @Inject(method = "generateMipmaps", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$generateMipmaps(GpuTexture texture, CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        XaeroVulkan.generateMipmaps(texture);
        ci.cancel();
    }

    // Report no GL error under Vulkan instead of calling GL11.glGetError().
    @WrapOperation(method = {"get*", "renderPart", "trace"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glGetError()I"),
        require = 0)
    private int polydium$noGlError(Operation<Integer> original) {
        return VulkanActive.active ? GL11.GL_NO_ERROR : original.call();
    }

    // There is no GL texture to bind; rebind sampler 0 on the current
    // multi-draw pass instead, if there is one.
    @Inject(method = "defaultTextureBind", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$bindOnPass(GpuTexture texture, CallbackInfo ci) {
        if (!VulkanActive.active) {
            return;
        }
        VulkanRenderPass pass = VulkanRenderPass.multiDrawing;
        if (pass != null && texture != null) {
            pass.rebindSampler0(texture);
        }
        ci.cancel();
    }
}
