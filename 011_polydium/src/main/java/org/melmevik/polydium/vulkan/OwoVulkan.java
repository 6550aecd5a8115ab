/*
 * Links owo-ui to the Vulkan backend through method handles resolved once in static initializers.
 * Blur detection takes a draw's texture setup and asks owo for a blur setup for it. The GL
 * render-pass flag and texture copies are forwarded only while Vulkan is not active. Braid windows
 * are created without a GL context and get one lazily built surface per window handle. That
 * surface is reconfigured after a resize or a suboptimal present and closed when the window is
 * destroyed.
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
import org.melmevik.polydium.vulkan.compat.GpuSurface;
import org.melmevik.polydium.vulkan.compat.SurfaceException;
import org.slf4j.Logger;

/**
 * owo-ui on the Vulkan backend: reads its blur draw state, skips its
 * OpenGL-only encoder calls while Vulkan is active, and presents its braid
 * windows through Vulkan surfaces.
 */
public final class OwoVulkan {
    /**
     * Resolved in class init: a missing class or member becomes ExceptionInInitializerError on the
     * first use of OwoVulkan.
     */
    private static final MethodHandle TEXTURE_SETUP;
    private static final MethodHandle BLUR_SETUP_OF;
    private static final MethodHandle INPUT;

    static {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Class<?> draw = Class.forName("net.minecraft.client.gui.render.GuiRenderer$Draw");
            // Draw is not accessible here, so its accessor goes through a
            // private lookup and takes the draw as a plain Object.
            TEXTURE_SETUP = MethodHandles.privateLookupIn(draw, lookup)
                    .findVirtual(draw, "textureSetup", MethodType.methodType(class_11231.class))
                    .asType(MethodType.methodType(class_11231.class, Object.class));
            Class<?> blur = Class.forName("io.wispforest.owo.ui.renderstate.BlurQuadElementRenderState");
            // asType erases the nested BlurSetup return type to Object, so callers can use
            // invokeExact without naming that type.
            BLUR_SETUP_OF = lookup.findStatic(blur, "getBlurSetupOf",
                            MethodType.methodType(Class.forName(blur.getName() + "$BlurSetup"), class_11231.class))
                    .asType(MethodType.methodType(Object.class, class_11231.class));
            INPUT = lookup.findStaticGetter(blur, "input", class_276.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private OwoVulkan() {
    }

    public static boolean isBlur(Object draw) {
        try {
            // The casts must match the adapted handle types exactly for invokeExact to work. A
            // draw counts as blur when owo returns a non-null setup.
            return (Object) BLUR_SETUP_OF.invokeExact((class_11231) TEXTURE_SETUP.invokeExact(draw)) != null;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * The render target owo's blur reads from.
     */
    public static class_276 blurInput() {
        try {
            return (class_276) INPUT.invokeExact();
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    public static void setInRenderPass(Object backend, boolean inRenderPass) {
        // Under Vulkan the call is dropped, so GlHolder, and with it owo's GL accessor lookup, is
        // initialized only on the first call made while Vulkan is inactive.
        if (!VulkanActive.active) {
            GlHolder.set(backend, inRenderPass);
        }
    }

    public static void copyTextureToTexture(CommandEncoder encoder,
                                            GpuTexture source, GpuTexture destination,
                                            int mipLevel,
                                            int destX, int destY,
                                            int sourceX, int sourceY,
                                            int width, int height) {
        // Under Vulkan the copy is skipped entirely.
        if (!VulkanActive.active) {
            encoder.copyTextureToTexture(source, destination,
                    mipLevel, destX, destY, sourceX, sourceY, width, height);
        }
    }
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Nested holder class, so the accessor handle is resolved only when set is first called.
     */
    private static final class GlHolder {
        private static final MethodHandle SET_IN_RENDER_PASS;

        static {
            try {
                Class<?> accessor = Class.forName("io.wispforest.owo.mixin.ui.access.GlCommandEncoderAccessor");
                SET_IN_RENDER_PASS = MethodHandles.lookup().findVirtual(accessor, "owo$setInRenderPass", MethodType.methodType(void.class, boolean.class))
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

    /**
     * A braid window's Vulkan surface and whether its configuration is current.
     */
    private static final class BraidSurface {
        final GpuSurface surface;
        /**
         * Starts false, so a window's first present always configures its surface.
         */
        boolean valid;

        BraidSurface(long window) {
            surface = new GpuSurface(new VulkanGpuSurface(VulkanDevice.active, window));
        }
    }

    public static long braidCreateWindow(int width, int height, String title) {
        // No OpenGL context: the window is presented through Vulkan.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        // Passing 0 for monitor and share makes a windowed window that shares no context.
        long window = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) {
            throw new UnsupportedOperationException("Failed to create a GLFW window");
        }

        return window;
    }

    /**
     * Marks the window's surface for reconfiguration on its next present.
     */
    public static void braidResize(long window) {
        BraidSurface braid = BRAID_SURFACES.get(window);
        if (braid != null) {
            braid.valid = false;
        }
    }

    /**
     * Blits the target to the window's surface, reconfiguring the surface when
     * needed. Nothing is presented while the framebuffer has no area.
     */
    public static void braidPresent(long window, class_276 target) {
        int[] width = new int[1];
        int[] height = new int[1];
        GLFW.glfwGetFramebufferSize(window, width, height);
        // A zero dimension, as with a minimized window, skips the frame without touching the
        // surface.
        if (width[0] == 0 || height[0] == 0) {
            return;
        }

        // The surface is created on the first present for this handle.
        BraidSurface braid = BRAID_SURFACES.computeIfAbsent(window, BraidSurface::new);
        if (!braid.valid || braid.surface.isSuboptimal()) {
            try {
                // The current framebuffer size is used, and false is passed to
                // getSupportedVsyncMode.
                braid.surface.configure(new GpuSurface.Configuration(width[0], height[0],
                        GpuSurface.PresentMode.getSupportedVsyncMode(
                                braid.surface.supportedPresentModes(), false)));
                braid.valid = true;
            } catch (SurfaceException e) {
                LOGGER.warn("Failed to resize braid window");
                return;
            }
        }

        try {
            braid.surface.acquireNextTexture();
        } catch (SurfaceException e) {
            LOGGER.warn("Failed to acquire texture");
            // Clearing valid forces a reconfigure on the next present.
            braid.valid = false;
            return;
        }

        VulkanCommandEncoder encoder = VulkanDevice.active.createCommandEncoder();
        // Blit, submit, then present: the encoder is submitted before the surface is presented.
        braid.surface.blitFromTexture(encoder, target.method_71639());
        encoder.submit();
        braid.surface.present();
    }

    /**
     * Releases the window's surface before destroying the window.
     */
    public static void glfwDestroyWindow(long window) {
        // The entry is removed and the surface closed while the window still exists; destroy runs
        // even when no surface was ever made.
        BraidSurface braid = BRAID_SURFACES.remove(window);
        if (braid != null) {
            braid.surface.close();
        }
        GLFW.glfwDestroyWindow(window);
    }

    /**
     * Keyed by GLFW window handle. Entries are added on first present and removed only in
     * glfwDestroyWindow.
     */
    private static final Map<Long, BraidSurface> BRAID_SURFACES = new HashMap<>();
}
