/*
 * Skips or answers a range of OpenGL calls in a set of optional classes whenever
 * VulkanActive.active is set, and lets those calls run unchanged when it is clear, because each
 * handler checks the flag on every call. Most handlers are condition wrappers that drop one GL
 * call by returning false. The glGetString call is answered from the render device, and a few
 * whole methods are cancelled at their head. The targets are named by path under @Pseudo and every
 * injector has require = 0, so a missing class or call site leaves that handler unapplied instead
 * of failing the load.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
    "com/misterpemodder/shulkerboxtooltip/impl/config/gui/ConfigScreen",
    "dev/tr7zw/trender/gui/client/CottonClientScreen",
    "dev/tr7zw/trender/gui/client/Scissors",
    "org/melmevik/polyblur/client/blur/BlurProfiler",
    "fudge/notenoughcrashes/utils/GlUtil",
    "me/fallenbreath/tweakermore/util/render/context/RenderGlobals",
    "wily/factoryapi/util/FactoryScreenUtil",
    "me/fallenbreath/pistorder/impl/StringDrawer",
    "com/teamresourceful/resourcefullib/client/sysinfo/defaults/OperatingSystem",
    "com/tom/cpm/client/Panel3dImpl",
    "io/wispforest/owo/ui/base/BaseOwoContainerScreen$SlotComponent",
    "me/cortex/voxy/client/VoxyClient",
    "main/walksy/lib/core/renderer/Renderer2D",
}, remap = false)
public class MixinVulkanModGl {

    // With method = "*", every method of every target class is matched, but only its calls to
    // these four GlStateManager toggles are wrapped.
    @WrapWithCondition(method = "*", at = {
        @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_enableBlend()V"),
        @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_disableBlend()V"),
        @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_enableDepthTest()V"),
        @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_disableDepthTest()V")
    }, require = 0)
    private static boolean polydium$glState() {
        return !VulkanActive.active;
    }

    @WrapOperation(method = "accept", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glGetString(I)Ljava/lang/String;"), require = 0)
    private static String polydium$glGetString(int name, Operation<String> original) {
        // Without Vulkan the real GL query runs with the same constant.
        if (!VulkanActive.active) return original.call(name);
        // GL_RENDERER maps to the device renderer and GL_VERSION to its version; any other
        // constant, GL_VENDOR included, falls to the vendor string.
        return switch (name) {
            case GL11.GL_RENDERER -> RenderSystem.getDevice().getRenderer();
            case GL11.GL_VERSION -> RenderSystem.getDevice().getVersion();
            default -> RenderSystem.getDevice().getVendor();
        };
    }

    // When skipped, nothing is written into the FloatBuffer, so the caller reads whatever it held
    // before.
    @WrapWithCondition(method = "takeScreenshot", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glReadPixels(IIIIIILjava/nio/FloatBuffer;)V"), require = 0)
    private static boolean polydium$glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {
        return !VulkanActive.active;
    }

    // When skipped, the params array keeps the values the caller put there before the call.
    @WrapWithCondition(method = "draw", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glGetIntegerv(I[I)V"), require = 0)
    private static boolean polydium$glGetIntegerv(int pname, int[] params) {
        return !VulkanActive.active;
    }

    // One handler covers both glEnable and glDisable, and only inside methods named paint or
    // setGlProperty.
    @WrapWithCondition(method = {"paint", "setGlProperty"}, at = {
        @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glEnable(I)V"),
        @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glDisable(I)V")
    }, require = 0)
    private static boolean polydium$glToggle(int cap) {
        return !VulkanActive.active;
    }

    @WrapWithCondition(method = "refreshScissors", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glScissor(IIII)V"), require = 0)
    private static boolean polydium$glScissor(int x, int y, int width, int height) {
        return !VulkanActive.active;
    }

    // The target is GL11C, not GL11, so only glFinish calls made through that class are matched.
    @WrapWithCondition(method = {"begin", "end"}, at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11C;glFinish()V"), require = 0)
    private static boolean polydium$glFinish() {
        return !VulkanActive.active;
    }

    // These injectors take a plain CallbackInfo, so they can only cancel matching void methods,
    // whose whole body is then skipped.
    @Inject(method = {"resetState", "enableDepthTest", "disableDepthTest", "depthMask", "enableBlend", "blendFunc"}, at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$skipGlReset(CallbackInfo ci) {
        if (VulkanActive.active) ci.cancel();
    }

    @Inject(method = "initVoxyClient", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$skipVoxy(CallbackInfo ci) {
        if (!VulkanActive.active) return;
        // The warning is logged on each call to initVoxyClient made while Vulkan is active.
        LoggerFactory.getLogger("polydium/vulkan").warn("Voxy only renders through OpenGL; disabled while the Vulkan backend is active");
        ci.cancel();
    }
}
