/*
 * Collects batches of packed indirect draw commands for terrain, gets each batch into a GPU
 * buffer, and hands it back a slice plus the generation under which that slice is valid. A prepare
 * cycle runs beginPrepare, then queue for each batch, then flushPrepared. flushPrepared uses
 * persistent transient memory or the sub-data ring, and that choice is checked once per process.
 * Generations are drawn from one shared counter and stored per context. A batch compares its
 * stored value with generation() to learn whether its slice still holds its commands. The ring
 * path records the byte range each context prepared, and a later ring write that overlaps that
 * range starts a new generation for that context.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.DeviceFeatures;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.DeviceType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.TransientMemory;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.Locale;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-draw-indirect command upload for Sodium terrain. Each queued batch's packed commands are
 * placed either in transient memory (when persistent mapping is available, optionally staged and
 * copied to device memory) or in a ring buffer updated with glBufferSubData. Prepared slices carry
 * a per-context generation so batches can tell when their commands are no longer valid.
 */
public final class SodiumGlIndirect {
	/** Bytes per indirect draw command. */
	public static final int COMMAND_SIZE = 20;
	/** Minimum size of the glBufferSubData command ring. */
	private static final long RING_SIZE = 4L << 20;
	/** Largest transient allocation used for one group of batches. */
	private static final long PREPARED_GROUP_SIZE = 512L << 10;
	private static final Logger LOGGER = LoggerFactory.getLogger("polydium/perf");
	public static boolean batchDrawing;
	public static boolean irisTessellation;

	/** -1 unchecked, 0 off, 1 on. */
	private static int supported = -1;
	/** -1 unchecked, 0 off, 1 on: the device supports persistent mapping. */
	private static int persistent = -1;
	/** -1 unchecked, 0 off, 1 on: commands are staged and copied to device memory. */
	private static int deviceCopy = -1;
	/**
	 * Created lazily by ringUpload and replaced by a larger buffer when one upload exceeds its
	 * size; offset is the next write position inside it.
	 */
	private static GpuBuffer ring;
	private static long offset;
	/** Batches queued for the next flush. */
	private static final ReferenceArrayList<Batch> pending = new ReferenceArrayList<>();
	/** Generation per rendering context (0 main pass, 1 shadow pass). */
	private static long generationCounter;
	/**
	 * Indexed by context(). Every value is a fresh ++generationCounter, so a bump in one context
	 * never repeats a value already handed out in either context.
	 */
	private static final long[] generation = new long[2];
	/** Native staging memory for the ring upload path, grown on demand. */
	private static long scratch;
	/**
	 * Only grows, so the scratch block is reused across flushes once it is large enough.
	 */
	private static long scratchSize;
	/** Ring range [start, end) holding each context's prepared commands; start is -1 when none. */
	private static final long[] preparedStart = {-1L, -1L};
	/**
	 * Exclusive end of the range; it is only read while the matching preparedStart is
	 * non-negative.
	 */
	private static final long[] preparedEnd = new long[2];
	/** Diagnostics, reported once after REPORT_AFTER prepares. */
	private static int prepares;
	/**
	 * Running totals that feed the single log line in beginPrepare.
	 */
	private static long preparedDraws, uploadedDraws;
	private static final int REPORT_AFTER = 1000;

	/** A set of packed indirect commands that can be given a prepared buffer slice. */
	public interface Batch {
		/** Address of the packed 20-byte commands, or 0 when there are none. */
		long polydium$commands();

		/**
		 * Byte length of the commands at polydium$commands(); prepareTransient groups batches and
		 * slices buffers by this value.
		 */
		int polydium$commandBytes();

		/** The batch's command span inside a prepared buffer, tagged with its generation. */
		void polydium$prepared(GpuBufferSlice slice, long generation);
	}

	private SodiumGlIndirect() {
	}

	/**
	 * The shadow pass maps to index 1 and everything else to 0. All per-context arrays use this
	 * index, so each call must happen inside the pass it serves.
	 */
	private static int context() {
		return IrisShaders.shadowPass() ? 1 : 0;
	}

	/**
	 * A batch whose stored generation differs from this value holds a stale slice: either
	 * beginPrepare ran again or the ring overwrote its range.
	 */
	public static long generation() {
		return generation[context()];
	}

	/** Whether the device supports persistently mapped buffers; checked once. */
	private static boolean persistent() {
		// The device feature is read once and cached as 0 or 1.
		if (persistent < 0) persistent = RenderSystem.getDevice().getDeviceInfo().features().persistentMapping() ? 1 : 0;
		return persistent == 1;
	}

	/** Discrete and unknown devices, except Mesa's Intel drivers, stage commands and copy them to device memory. */
	static boolean copiesToDevice(DeviceType type, String renderer) {
		// A DISCRETE or OTHER device stages unless its renderer string starts with the excluded
		// prefix; any other device type never stages.
		return (type == DeviceType.DISCRETE || type == DeviceType.OTHER) && !renderer.startsWith("Mesa Intel");
	}

	private static boolean deviceCopy() {
		if (deviceCopy < 0) {
			DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
			// Evaluated once, on the first call, and cached.
			deviceCopy = copiesToDevice(info.type(), info.name()) ? 1 : 0;
		}
		return deviceCopy == 1;
	}

	public static boolean canPrepare() {
		return supported();
	}

	/**
	 * Starts a new generation for the current context and, once, logs which upload path is used
	 * and how many draws were prepared.
	 */
	public static void beginPrepare() {
		int context = context();
		// Taking a new generation makes every slice handed out earlier stale, and clearing the
		// queue drops batches left from an unflushed cycle.
		generation[context] = ++generationCounter;
		pending.clear();
		// Without a recorded range, ringUpload stops guarding this context until uploadToRing
		// records a new one.
		preparedStart[context] = -1L;
		// The first test stops the counter at REPORT_AFTER, so the message is logged exactly once,
		// on the 1000th call, and later calls skip the increment.
		if (prepares < REPORT_AFTER && ++prepares == REPORT_AFTER) {
			LOGGER.info("Sodium GL indirect terrain: {} path, {} of {} draws prepared",
				persistent() ? (deviceCopy() ? "device copy" : "mapped") : "buffer sub-data",
				preparedDraws, preparedDraws + uploadedDraws);
		}
	}

	/** Counts prepared and uploaded draws until the one-time report happens. */
	public static void countDraw(boolean prepared) {
		// Counting stops once the report has been logged, because nobody reads the totals after
		// that.
		if (prepares >= REPORT_AFTER) return;
		if (prepared) preparedDraws++;
		else uploadedDraws++;
	}

	/** Queues a batch that has commands; its upload is deferred to the next flush. */
	public static void queue(Batch batch) {
		// Batches with a zero address are never queued, so they never receive a slice.
		if (batch.polydium$commands() != 0L) pending.add(batch);
	}

	/** Uploads the commands of every queued batch and hands each batch its slice. */
	public static void flushPrepared() {
		int count = pending.size();
		if (count == 0) return;

		// The finally clears the queue even when an upload throws, so a later flush cannot reuse
		// stale command addresses.
		try {
			if (persistent()) prepareTransient(count, deviceCopy());
			else uploadToRing(count);
		} finally {
			pending.clear();
		}
	}

	/**
	 * Writes queued commands into transient memory in groups of at most PREPARED_GROUP_SIZE bytes;
	 * with copy set they are staged first and copied into device memory.
	 */
	private static void prepareTransient(int count, boolean copy) {
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		TransientMemory transientMemory = encoder.transientMemory();
		// Read once, because every batch in this flush shares the same generation.
		long gen = generation[context()];

		// Greedy grouping: a group always takes its first batch, then adds followers while the
		// total stays within PREPARED_GROUP_SIZE. For batches of 300, 200 and 100 KiB, the first
		// group holds 500 KiB and the 100 KiB batch starts a new group, because 600 KiB exceeds
		// 512 KiB. A single batch over the limit forms its own group.
		int index = 0;
		while (index < count) {
			long total = pending.get(index).polydium$commandBytes();
			int end = index + 1;
			while (end < count && total + pending.get(end).polydium$commandBytes() <= PREPARED_GROUP_SIZE) {
				total += pending.get(end).polydium$commandBytes();
				end++;
			}
			GpuBufferSlice source, target;
			// Without copy, the mapped allocation itself is what the draws read, so source and
			// target are the same slice.
			try (GpuBufferSlice.MappedView view = copy
					? transientMemory.allocateStaging(total, 4L, 16)
					: transientMemory.allocateGpuMapped(total, 4L, 512)) {
				source = view.slice();
				target = copy ? transientMemory.allocateGpu(total, 4L, 520) : source;
				long dst = MemoryUtil.memAddress(view.data());
				for (long written = 0L; index < end; index++) {
					Batch batch = pending.get(index);
					int bytes = batch.polydium$commandBytes();
					MemoryUtil.memCopy(batch.polydium$commands(), dst + written, bytes);
					// The slice offset is relative to this group's target allocation, not to any
					// global buffer.
					batch.polydium$prepared(target.slice(written, (long) bytes), gen);
					written += bytes;
				}
			}
			index = end;
			// This runs after the view's try block has ended, so every batch of the group has
			// already been written into source.
			if (copy) encoder.copyToBuffer(source, target);
		}
	}

	/** Packs all queued commands into scratch memory and uploads them into the ring in one call. */
	private static void uploadToRing(int count) {
		long total = 0L;
		for (int index = 0; index < count; index++) {
			total += pending.get(index).polydium$commandBytes();
		}

		// nmemRealloc keeps the existing block when it can; scratchSize tracks capacity, not the
		// bytes used by this flush.
		if (total > scratchSize) {
			scratch = MemoryUtil.nmemRealloc(scratch, total);
			scratchSize = total;
		}

		long written = 0L;
		for (int index = 0; index < count; index++) {
			Batch batch = pending.get(index);
			int bytes = batch.polydium$commandBytes();
			MemoryUtil.memCopy(batch.polydium$commands(), scratch + written, bytes);
			written += bytes;
		}

		// toIntExact throws when the total exceeds int range; the finally in flushPrepared still
		// clears the queue.
		GpuBufferSlice target = ringUpload(scratch, Math.toIntExact(total));
		// Remember where this context's commands live so later ring writes can detect overlap.
		int context = context();
		preparedStart[context] = target.offset();
		preparedEnd[context] = target.offset() + total;
		// The loop's int offset shadows the static ring offset and is relative to target.
		for (int index = 0, offset = 0; index < count; index++) {
			Batch batch = pending.get(index);
			int bytes = batch.polydium$commandBytes();
			// generation[context] is read after ringUpload, so batches receive any generation that
			// ringUpload has just started.
			batch.polydium$prepared(target.slice(offset, bytes), generation[context]);
			offset += bytes;
		}
	}

	/** Whether multi-draw-indirect terrain can be used; checked once. */
	public static boolean supported() {
		// Evaluated once and cached; later device changes are not seen.
		if (supported < 0) supported = vanillaAllowsMultiDrawIndirect() ? 1 : 0;
		return supported == 1;
	}

	/** Requires multi-draw-indirect with non-zero first instance and no affected Intel GL driver. */
	public static boolean vanillaAllowsMultiDrawIndirect() {
		DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
		DeviceFeatures f = info.features();
		// Both features are required, and an affected driver rules out the path even when both are
		// reported.
		return f.multiDrawIndirect() && f.nonZeroFirstInstance()
				&& !hasIntelGlMultiDrawIndirectIssues(info.backendName(), info.vendorName(), info.name());
	}

	/** Intel adapters on OpenGL, except Arc. */
	static boolean hasIntelGlMultiDrawIndirectIssues(String backend, String vendor, String renderer) {
		// All three conditions must hold, and the two name checks ignore case through Locale.ROOT
		// lower-casing.
		return "OpenGL".equals(backend)
				&& vendor.toLowerCase(Locale.ROOT).contains("intel")
				&& !renderer.toLowerCase(Locale.ROOT).contains("arc");
	}

	/** Uploads one batch's commands, through transient memory where persistent mapping exists. */
	public static GpuBufferSlice upload(long commands, int bytes) {
		// This path goes through transient memory and does not touch the ring's prepared ranges or
		// any generation.
		if (persistent()) {
			return RenderSystem.getDevice().createCommandEncoder().transientMemory()
				.uploadGpu(MemoryUtil.memByteBuffer(commands, bytes), 4L, 512);
		}
		return ringUpload(commands, bytes);
	}

	/** Writes commands into the ring buffer with glBufferSubData, recreating it when too small. */
	private static GpuBufferSlice ringUpload(long commands, int bytes) {
		// The replacement buffer is RING_SIZE bytes, or exactly bytes when one upload is larger,
		// and writing restarts at offset 0.
		if (ring == null || ring.size() < bytes) {
			if (ring != null) ring.close();
			ring = RenderSystem.getDevice().createBuffer(
				() -> "Polydium Sodium indirect commands", 520, Math.max(RING_SIZE, bytes));
			offset = 0L;
		}

		// Wrap to the start when the commands do not fit; any context whose prepared range gets
		// overwritten starts a new generation.
		if (offset + bytes > ring.size()) offset = 0L;
		for (int context = 0; context < 2; context++) {
			if (preparedStart[context] < 0L) continue;
			// Half-open overlap test. A prepared range [1000, 3000) and a 200-byte write at 2900
			// overlap, because 2900 < 3000 and 3100 > 1000.
			if (offset < preparedEnd[context] && offset + bytes > preparedStart[context]) {
				generation[context] = ++generationCounter;
				preparedStart[context] = -1L;
			}
		}

		// GL_DRAW_INDIRECT_BUFFER
		GlStateManager._glBindBuffer(0x8F3F, ((GlBuffer) (Object) ring).handle());
		GL15C.nglBufferSubData(0x8F3F, offset, bytes, commands);
		GpuBufferSlice slice = ring.slice(offset, bytes);
		// Advancing after the write keeps the next upload from overwriting this slice until the
		// ring wraps.
		offset += bytes;
		return slice;
	}
}
