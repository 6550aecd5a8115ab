/*
 * Routes owo's rendering hooks around the Vulkan backend. Blur draws are recognised through owo's
 * BlurQuadElementRenderState, using method handles built once when the class loads, and owo's
 * GL-only encoder calls do nothing while Vulkan runs. Braid windows are made without a GL context,
 * and each one gets a Vulkan surface in BRAID_SURFACES. The surface is created on the first
 * present, reconfigured after a resize or a failure, and closed when the window is destroyed.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_11231;
import net.minecraft.class_276;

import org.lwjgl.glfw.GLFW;
import org.melmevik.polydium.mixin.client.perf.vulkan.backport.GuiRendererDrawAccessor;
import org.melmevik.polydium.vulkan.compat.GpuSurface;
import org.melmevik.polydium.vulkan.compat.SurfaceException;
import org.slf4j.Logger;

/**
 * owo compatibility for the Vulkan backend: blur draws, GL-only render pass calls and braid windows.
 */
public final class OwoVulkan {
    /**
     * Both handles are resolved in the static initializer; if owo's class or members are missing,
     * loading this class fails with ExceptionInInitializerError.
     */
    private static final MethodHandle BLUR_SETUP_OF, INPUT;

    static {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Class<?> blur = Class.forName("io.wispforest.owo.ui.renderstate.BlurQuadElementRenderState");
            // The return type is widened to Object, so invokeExact can be called without naming
            // owo's nested BlurSetup type here.
            BLUR_SETUP_OF = lookup.findStatic(blur, "getBlurSetupOf",
                MethodType.methodType(Class.forName(blur.getName() + "$BlurSetup"), class_11231.class))
                .asType(MethodType.methodType(Object.class, class_11231.class));
            INPUT = lookup.findStaticGetter(blur, "input", class_276.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private OwoVulkan() {}

    public static boolean isBlur(Object draw) {
        try {
            // invokeExact needs the call-site types to match exactly, hence the casts to Object
            // and class_11231; a non-null blur setup marks the draw as a blur.
            return (Object)BLUR_SETUP_OF.invokeExact(
                (class_11231) ((GuiRendererDrawAccessor) draw).polydium$textureSetup()) != null;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    public static class_276 blurInput() {
        try {
            // Reads owo's static input field, typed class_276, through the getter handle.
            return (class_276)INPUT.invokeExact();
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    public static void setInRenderPass(Object backend, boolean inRenderPass) {
        // GlHolder is touched only on this path, so owo's GL accessor class is looked up only when
        // Vulkan is not active.
        if(!VulkanActive.active) GlHolder.set(backend, inRenderPass); // These don't exist on Vulkan backends.
    }

    public static void copyTextureToTexture(CommandEncoder encoder, GpuTexture src, GpuTexture dst,
                                            int mip, int dstX, int dstY, int srcX, int srcY, int w, int h) {
        if (VulkanActive.active) return; // Only performed on the OpenGL backend
        encoder.copyTextureToTexture(src,dst,mip,dstX,dstY,srcX,srcY,w,h);
    }

    /**
     * A nested holder keeps the lookup lazy: its static initializer runs on the first set call,
     * not when OwoVulkan loads.
     */
    private static final class GlHolder {
        private static final MethodHandle SET_IN_RENDER_PASS;

        static {
            try {
                Class<?> accessor = Class.forName("io.wispforest.owo.mixin.ui.access.GlCommandEncoderAccessor");
                // The receiver type is widened to Object, so callers pass the backend without
                // casting to the accessor interface.
                SET_IN_RENDER_PASS = MethodHandles.lookup()
                    .findVirtual(accessor, "owo$setInRenderPass",
                        MethodType.methodType(void.class, boolean.class))
                    .asType(MethodType.methodType(void.class, Object.class, boolean.class));
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        static void set(Object backend, boolean inRenderPass) {
            try {
                SET_IN_RENDER_PASS.invokeExact(backend, inRenderPass);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }

    // A braid window presented through its own Vulkan surface
    private static final class BraidSurface {
        /**
         * valid is false until the first successful configure and is cleared by a resize or a
         * failed acquire, which makes the next present reconfigure.
         */
        final GpuSurface surface;
        boolean valid;

        BraidSurface(long window) {
            surface = new GpuSurface(new VulkanGpuSurface(VulkanDevice.active, window));
        }
    }

    /**
     * Keyed by GLFW window handle; entries are added on the first present and removed only by
     * glfwDestroyWindow.
     */
    private static final Map<Long, BraidSurface> BRAID_SURFACES = new HashMap<>();

    public static long braidCreateWindow(int width, int height, String title) {
        // GLFW_NO_API makes the window without an OpenGL context, as a Vulkan surface requires.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new UnsupportedOperationException("Failed to create a GLFW window");
        return handle;
    }

    // The surface gets reconfigured on the next present
    public static void braidResize(long window) {
        BraidSurface braid = BRAID_SURFACES.get(window);
        if (braid != null) braid.valid = false;
    }

    public static void braidPresent(long window, class_276 target) {
        int[] width = new int[1], height = new int[1];
        GLFW.glfwGetFramebufferSize(window, width, height);
        // A zero width or height, as GLFW reports for a minimised window, skips the frame before
        // any surface is created or configured.
        if (width[0] == 0 || height[0] == 0) return;

        BraidSurface braid = BRAID_SURFACES.computeIfAbsent(window, BraidSurface::new);
        // A suboptimal surface is reconfigured too, always with the current framebuffer size.
        if (!braid.valid || braid.surface.isSuboptimal()) {
            try {
                braid.surface.configure(new GpuSurface.Configuration(width[0], height[0],
                    // Without vsync
                    GpuSurface.PresentMode.getSupportedVsyncMode(braid.surface.supportedPresentModes(), false)));
                braid.valid = true;
            } catch (SurfaceException e) {
                LOGGER.warn("Failed to resize braid window");
                // valid stays false, so the next present tries the configure again.
                return;
            }
        }
        VulkanCommandEncoder encoder = VulkanDevice.active.createCommandEncoder();
        // The blit must be recorded outside a render pass
        if (encoder.isInRenderPass())
            throw new IllegalStateException("Close the existing render pass before presenting with a command encoder");
        try {
            // A failed acquire marks the surface invalid and drops this frame.
            braid.surface.acquireNextTexture();
        } catch (SurfaceException e) {
            LOGGER.warn("Failed to acquire texture");
            braid.valid = false;
            return;
        }

        // The blit is recorded and the encoder submitted before the image is presented.
        braid.surface.blitFromTexture(encoder, target.method_71639());
        encoder.submit();
        braid.surface.present();
    }

    public static void glfwDestroyWindow(long window) {
        // The surface is closed before the GLFW window is destroyed, and removing the entry means
        // a reused handle gets a fresh surface.
        BraidSurface braid = BRAID_SURFACES.remove(window);
        if (braid != null) braid.surface.close();
        GLFW.glfwDestroyWindow(window);
    }
}
