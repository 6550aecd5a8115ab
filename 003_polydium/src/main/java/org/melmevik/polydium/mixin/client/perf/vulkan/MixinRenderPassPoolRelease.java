/*
 * Ties FrontendRenderPass closing to VulkanPassPool. close releases a poolable backend pass and
 * sweeps the pool before running its finish callback. Once isClosed is set, later setPipeline and
 * setUniform calls no longer reach the backend, which may already be back in the pool.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.frontend.FrontendRenderPass;

import org.melmevik.polydium.client.perf.VulkanPassPool;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FrontendRenderPass.class)
public abstract class MixinRenderPassPoolRelease {
    @Shadow @Final private RenderPassBackend backend;

    @Shadow private boolean isClosed;

    // Return the backend render pass to the pool.
    @WrapWithCondition(
            method = "close",
            at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V"))
    private boolean polydium$releaseBackend(Runnable onFinish) {
        // The condition always returns true, so the finish Runnable still runs, but only after the
        // release. Backends that are not Releasable skip the release, yet the sweep runs on every
        // close.
        if (this.backend instanceof VulkanPassPool.Releasable releasable) {
            releasable.polydium$release();
        }
        VulkanPassPool.sweep();
        return true;
    }

    // Skip a late pipeline rebind onto an already returned pooled slice.
    @WrapWithCondition(
            method = "setPipeline",
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/RenderPassBackend;setPipeline(Lcom/mojang/renderpearl/backend/api/BackendRenderPipeline;)V"))
    private boolean polydium$skipClosedPipeline(RenderPassBackend backend, BackendRenderPipeline pipeline) {
        // isClosed is read on each call, so any pipeline or uniform call made after close leaves
        // the backend untouched.
        return !this.isClosed;
    }

    // Skip a late uniform store onto an already returned pooled slice.
    @WrapWithCondition(
            method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/RenderPassBackend;setUniform(ILjava/lang/Object;)V"))
    private boolean polydium$skipClosedUniform(RenderPassBackend backend, int index, Object value) {
        return !this.isClosed;
    }
}
