/*
 * Maps GL internal formats to TextureFormat values and forwards clears and buffer-to-texture
 * copies to command encoders created from VulkanDevice.active. It emulates GL sync objects with
 * numeric ids: fenceCreate stores a GpuFence under a new id, fenceWait turns its completion into a
 * GL wait result, and fenceDelete closes and forgets it.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Hooks standing in for the raw OpenGL calls of the UniversalCraft
 * renderer while Vulkan is active.
 */
public final class UniversalCraftVulkan {
	private UniversalCraftVulkan() {
	}

	// GL fence wait results reported back to UniversalCraft.
	private static final int GL_ALREADY_SIGNALED = 37146;
	private static final int GL_TIMEOUT_EXPIRED = 37147;
	/**
	 * Entries stay until fenceDelete, so fences that are never deleted are kept.
	 */
	private static final Long2ObjectOpenHashMap<GpuFence> FENCES = new Long2ObjectOpenHashMap<>();
	private static long nextFence = 1L;

	public static boolean isZZeroToOne() {
		return VulkanActive.zZeroToOne();
	}

	public static int maxTextureSize() {
		return RenderSystem.getDevice().getMaxTextureSize();
	}

	/**
	 * Both 32-bit depth formats map to DEPTH32. Any other format throws instead of falling back.
	 */
	public static TextureFormat textureFormat(final int glInternalFormat) {
		switch (glInternalFormat) {
			case GL11.GL_RGBA8 -> {
				return TextureFormat.RGBA8;
			}
			case GL14.GL_DEPTH_COMPONENT32, GL30.GL_DEPTH_COMPONENT32F -> {
				return TextureFormat.DEPTH32;
			}
			case GL30.GL_R8 -> {
				return TextureFormat.RED8;
			}
			case GL30.GL_R8I -> {
				return TextureFormat.RED8I;
			}
			default ->
				throw new UnsupportedOperationException("UniversalCraft texture format 0x" + Integer.toHexString(glInternalFormat) + " has no Vulkan mapping on 26.1");
		}
	}

	public static void clearColor(final GpuTexture texture, final float red, final float green, final float blue, final float alpha) {
		VulkanDevice.active.createCommandEncoder().clearColorTexture(texture, new Vector4f(red, green, blue, alpha));
	}

	public static void clearDepth(final GpuTexture texture, final double depth) {
		VulkanDevice.active.createCommandEncoder().clearDepthTexture(texture, depth);
	}

	/**
	 * The buffer is sliced to sourceOffset and sourceSize before the copy.
	 */
	public static void copyBufferToTexture(
		final GpuBuffer source,
		final long sourceOffset,
		final long sourceSize,
		final int sourceX,
		final int sourceY,
		final int sourceWidth,
		final int sourceHeight,
		final GpuTexture destination,
		final int destinationX,
		final int destinationY,
		final int copyWidth,
		final int copyHeight,
		final int mipLevel,
		final int arrayLayer
	) {
		VulkanDevice.active.createCommandEncoder().copyBufferToTexture(source.slice(sourceOffset, sourceSize), sourceX, sourceY, sourceWidth, sourceHeight, destination, destinationX, destinationY, copyWidth, copyHeight, mipLevel, arrayLayer);
	}

	// Fences are handed out as numeric ids; an unknown id counts as signaled.
	public static Long fenceCreate() {
		// Ids start at 1 and only grow, so a deleted id is never handed out again.
		final long id = nextFence++;
		FENCES.put(id, VulkanDevice.active.createCommandEncoder().createFence());
		return id;
	}

	/**
	 * A fence that completes within timeoutNs is also reported as already signaled.
	 */
	public static int fenceWait(final long id, final long timeoutNs) {
		final GpuFence fence = FENCES.get(id);
		return fence == null || fence.awaitCompletion(timeoutNs) ? GL_ALREADY_SIGNALED : GL_TIMEOUT_EXPIRED;
	}

	/**
	 * Removing an unknown id is a no-op.
	 */
	public static void fenceDelete(final long id) {
		final GpuFence fence = FENCES.remove(id);
		if (fence != null) fence.close();
	}
}
