/*
 * Rotates a MappableRingBuffer and copies a CPU-side uniform image to the start of its new current
 * buffer. It tries the persistent mapping first, then glBufferSubData through GlSubData, then a
 * temporary map, and stops at the first that applies.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.MappableRingBuffer;

/**
 * Writes uniform data into the next buffer of a MappableRingBuffer, preferring a persistent
 * mapping, then a GL sub-data update, then a plain map.
 */
public final class UniformRing {
	private UniformRing() {
	}

	/**
	 * Writes the CPU-side image into the ring's next buffer.
	 *
	 * @return the buffer the image is now in, to bind at offset 0.
	 */
	public static GpuBuffer write(MappableRingBuffer ring, ByteBuffer cpuImage) {
		// Rotating before the write means each call fills the ring's next buffer rather than the
		// one it wrote last time.
		ring.rotate();
		GpuBuffer gpu = ring.currentBuffer();
		// Direct buffers: write through their persistent mapping when one exists.
		if ((Object) gpu instanceof VulkanGpuBuffer.Direct || (Object) gpu instanceof GlBuffer.Direct) {
			ByteBuffer data = PersistentRingBuffer.persistentData(ring, gpu);

			if (data != null) {
				// The absolute put leaves cpuImage's position unchanged and always writes at
				// offset 0, the offset callers bind.
				data.put(0, cpuImage, cpuImage.position(), cpuImage.remaining());
				return gpu;
			}
		}

		// GL buffers that GlSubData handles get a glBufferSubData update.
		if (GlSubData.applies(gpu)) {
			GlSubData.write(gpu, 0L, cpuImage);
			return gpu;
		}

		// Last resort; the mapped view is closed as soon as the copy is done.
		try (GpuBufferSlice.MappedView mapped = gpu.map(false, true)) {
			mapped.data().put(0, cpuImage, cpuImage.position(), cpuImage.remaining());
		}

		return gpu;
	}
}
