/*
 * Before GlBackend loads its GL library, checks whether SDL is running on x11 while LWJGL's GL
 * function provider came from an EGL library. In that case the GL bindings are torn down and
 * recreated with the context API set to native. If that creation fails, it falls back to the
 * default API.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.backend.opengl.GlBackend;

import org.lwjgl.opengl.GL;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.SharedLibrary;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the SDL x11 video driver, when EGL is not forced and no OpenGL context API is configured, an
 * EGL-backed GL function provider is recreated with the native context API. If that fails, the
 * setting is cleared and GL is created with the default API again.
 */
@Mixin(GlBackend.class)
public abstract class MixinGlSdlContextApi {

    @Inject(method = "loadLibrary", at = @At("HEAD"))
    private void polydium$matchSdlVideoDriver(CallbackInfo ci) {
        // Any of these leaves GL as loaded: another video driver, a forced EGL hint, a context API
        // already set in configuration, or a provider that is not a SharedLibrary whose name
        // contains EGL.
        if (!"x11".equals(SDLVideo.SDL_GetCurrentVideoDriver())
                || SDLHints.SDL_GetHintBoolean("SDL_VIDEO_FORCE_EGL", false)
                || Configuration.OPENGL_CONTEXT_API.get() != null
                || !(GL.getFunctionProvider() instanceof SharedLibrary egl && egl.getName().contains("EGL"))) {
            return;
        }
        // GL.create reads the configuration, so the old provider is destroyed and the setting
        // changed before create runs again.
        GL.destroy();
        Configuration.OPENGL_CONTEXT_API.set("native");
        try {
            GL.create();
        } catch (RuntimeException | LinkageError e) {
            // Clearing the setting lets the retry use the provider LWJGL picks by default; a
            // failure in this second create propagates out of loadLibrary.
            Configuration.OPENGL_CONTEXT_API.set(null);
            GL.create(); // fall back to the default context API
        }
    }
}
