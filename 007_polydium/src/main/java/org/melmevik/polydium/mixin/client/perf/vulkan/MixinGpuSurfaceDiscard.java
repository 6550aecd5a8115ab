/*
 * Lets the frontend surface give back an acquired image that nothing was blitted to. The backend
 * does the actual discard, and then the surface stops counting an image as acquired.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;
import com.mojang.renderpearl.frontend.FrontendGpuSurface;

import org.melmevik.polydium.client.perf.PresentThread;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(FrontendGpuSurface.class)
public abstract class MixinGpuSurfaceDiscard implements PresentThread.Discard {
    @Shadow @Final private GpuSurfaceBackend backend;
    @Shadow private boolean hasImageAcquired;
    @Shadow private boolean hasBlittedTexture;

    @Override
    public void polydium$discardAcquired() {
        // The state is checked before the backend is touched, so a wrong call leaves both the
        // surface and the backend as they were.
        if (!this.hasImageAcquired || this.hasBlittedTexture) throw new IllegalStateException("Only an acquired image that nothing was copied to can be discarded");
        ((PresentThread.Discard) this.backend).polydium$discardAcquired();
        // Cleared only after the backend call returns, so if the backend throws, the surface still
        // reports an acquired image.
        this.hasImageAcquired = false;
    }
}
