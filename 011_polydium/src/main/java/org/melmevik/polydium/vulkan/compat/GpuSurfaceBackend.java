/*
 * Describes a presentation surface: it is configured, acquires a texture, has a view blitted onto
 * it through an encoder, and presents. configure and acquireNextTexture can throw
 * SurfaceException, and isSuboptimal lets callers check the surface state.
 */
package org.melmevik.polydium.vulkan.compat;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Collection;

public interface GpuSurfaceBackend extends AutoCloseable {

    void configure(GpuSurface.Configuration configuration) throws SurfaceException;

    boolean isSuboptimal();

    void acquireNextTexture() throws SurfaceException;

    void blitFromTexture(CommandEncoderBackend encoder, GpuTextureView sourceView);

    void present();

    @Override
    void close();

    Collection<GpuSurface.PresentMode> supportedPresentModes();
}
