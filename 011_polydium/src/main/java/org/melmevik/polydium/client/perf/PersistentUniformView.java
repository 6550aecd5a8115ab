package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_10859;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.mixin.client.perf.DirectStateAccessInvoker;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;

/**
 * A {@link GpuBuffer.MappedView} over a persistently mapped uniform buffer: {@link #data()} is a slice of the buffer's
 * persistent mapping, and {@link #close()} does nothing unless the {@code MixinGlBufferMapFlags} mixin is disabled, in which
 * case it flushes the sub-range explicitly.
 */
public final class PersistentUniformView implements GpuBuffer.MappedView {

	/**
	 * Read once at class load, so toggling the mixin only takes effect after a restart.
	 */
	private static final boolean FLUSH_EXPLICIT = PolydiumMixinPlugin.isDisabled(
		"org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferMapFlags");

	private class_10859 buffer;
	private long offset;
	private long length;
	private ByteBuffer data;

	/**
	 * Reuses this instance: each call overwrites the previous target, so a view is only valid
	 * until the next over.
	 */
	public PersistentUniformView over(class_10859 buffer, ByteBuffer persistent, GpuBufferSlice slice) {
		this.buffer = buffer;
		this.offset = slice.offset();
		this.length = slice.length();
		// The slice shares the persistent mapping's memory, so writes land in the buffer with no
		// copy; offset and length must fit in an int and lie inside the mapping.
		this.data = persistent.slice((int) offset, (int) length).order(ByteOrder.nativeOrder());
		return this;
	}

	@Override
	public ByteBuffer data() {
		return this.data;
	}

	@Override
	public void close() {
		if (!FLUSH_EXPLICIT) return;
		// The flush covers exactly the sliced sub-range, using the same offset and length as
		// data().
		GlBufferAccessor buffer = (GlBufferAccessor) this.buffer;
		((DirectStateAccessInvoker) buffer.polydium$dsa()).polydium$flushMappedBufferRange(
			buffer.polydium$handle(), (int) this.offset, (int) this.length, this.buffer.usage());
	}
}
