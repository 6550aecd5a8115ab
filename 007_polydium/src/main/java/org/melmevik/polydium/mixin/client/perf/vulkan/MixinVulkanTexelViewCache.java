/*
 * Gives each direct Vulkan GPU buffer a lazily created Views holder, exposed through
 * TexelViewCache, and destroys it on the buffer's Vulkan device during buffer destruction.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import org.melmevik.polydium.client.perf.TexelViewCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuBuffer.Direct.class)
public abstract class MixinVulkanTexelViewCache implements TexelViewCache {
	@Shadow @Final protected VulkanDevice device;

	@Unique
	private Views polydium$texelViews;

	public Views polydium$texelViews() {
		// Built on first request, so buffers never asked for texel views allocate nothing.
		if (this.polydium$texelViews == null) this.polydium$texelViews = new Views();
		return this.polydium$texelViews;
	}

	/**
	 * Runs at HEAD, before the buffer's own teardown; the null check skips buffers whose holder
	 * was never created.
	 */
	@Inject(method = "destroy()V", at = @At("HEAD"))
	private void polydium$destroyTexelViews(CallbackInfo ci) {
		if (this.polydium$texelViews != null) {
			this.polydium$texelViews.destroy(this.device.vkDevice());
			this.polydium$texelViews = null;
		}
	}
}
