/*
 * Uploads the indirect draw commands of Sodium terrain batches to GPU buffers for
 * multi-draw-indirect. When the device has persistent mapping, it copies through transient memory
 * on the device; otherwise it writes into a shared ring buffer with glBufferSubData. A preparation
 * runs as beginPrepare, then queue for each batch, then flushPrepared, which packs the queued
 * commands and gives each batch its slice and a generation stamp. Generations are kept per
 * context, world or shadow, and renewed from one shared counter when a preparation starts or a
 * ring write overlaps a context's prepared bytes, so an older stamp stops equalling generation().
 * Path and draw counts are logged once, after the thousandth preparation.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-draw-indirect command uploads for Sodium's terrain on the GL backend.
 *
 * <p>Commands are copied through transient device memory when persistent mapping is available,
 * and otherwise written into a ring buffer with buffer sub-data.
 */
public final class SodiumGlIndirect {
   /**
    * Bytes per indirect draw command.
    */
    public static final int COMMAND_SIZE = 20;
    /**
    * Minimum size of the ring used when commands cannot be copied on the device. When a write
    * would run past its end, the write offset restarts at zero.
    */
    private static final long RING_SIZE = 4 * 1024 * 1024;
    /**
    * Number of prepares after which the path statistics are logged, once.
    */
    private static final int REPORT_AFTER = 1000;
    private static final Logger LOGGER = LoggerFactory.getLogger("polydium/perf");
    public static boolean batchDrawing;
    public static boolean irisTessellation;
    /**
     * Cap for one transient allocation in copyToDevice; a batch larger than this still gets an
     * allocation of exactly its own size.
     */
    private static final long PREPARED_GROUP_SIZE = 512 * 1024;
    /**
     * Tri-state caches: -1 not yet queried, 0 no, 1 yes, so the device is asked once.
     */
    private static int supported = -1;
    private static int persistent = -1;
    /**
     * Created lazily by ringUpload, and closed and replaced when a single write is larger than it.
     */
    private static GpuBuffer ring;
    /**
     * Next write position in ring, from 0 up to ring.size(); a write that would pass the end
     * restarts at 0 instead of splitting.
     */
    private static long offset;
    /**
     * Batches queued since the last flush; empty again whenever flushPrepared returns, even if the
     * upload threw.
     */
    private static final ReferenceArrayList<Batch> pending = new ReferenceArrayList<>();
    /**
     * Shared by both contexts, so no generation value is ever handed out twice across world and
     * shadow passes.
     */
    private static long generationCounter;
    private static final long[] generation = new long[2];
    /**
     * Native gathering area that only grows, reused by each ring flush to put all queued commands
     * into one contiguous write.
     */
    private static long scratch;
    private static long scratchSize;
    /**
     * Ring byte range [start, end) holding each context's latest prepared commands; a start of -1
     * means that context has nothing in the ring to protect.
     */
    private static final long[] preparedStart = {-1, -1};
    private static final long[] preparedEnd = new long[2];
    /**
     * Stops rising at REPORT_AFTER, and the two draw counters grow only while it is below that.
     */
    private static int prepares;
    private static long preparedDraws;
    private static long uploadedDraws;

    private SodiumGlIndirect() {
    }

    /**
    * Preparation context: shadow passes prepare separately from the world pass, so each keeps its
    * own generation.
    */
    private static int context() {
      return IrisShaders.shadowPass() ? 1 : 0;
    }

    public static long generation() {
      // Compared with the stamp a batch received in polydium$prepared; a difference means a newer
      // prepare or an overlapping ring write has happened since.
      return generation[SodiumGlIndirect.context()];
    }

    /**
    * Whether the device supports persistent mapping, cached after the first query.
    */
    private static boolean persistent() {
      if (persistent < 0) {
         persistent = RenderSystem.getDevice().getDeviceInfo().features().persistentMapping() ? 1 : 0;
      }
      return persistent == 1;
   }


    public static boolean canPrepare() {
      return supported();
    }

   public static void beginPrepare() {
      int context = context();
      // A fresh stamp per preparation, so stamps from this context's previous preparation stop
      // matching.
      generation[context] = ++generationCounter;
      pending.clear();
      preparedStart[context] = -1;
      // The && skips the increment once prepares reaches REPORT_AFTER, so this logs exactly once,
      // on the 1000th call.
      if (SodiumGlIndirect.prepares < REPORT_AFTER && ++SodiumGlIndirect.prepares == REPORT_AFTER) {
         // Once, so the path in use enters the log without repeating every frame.
         LOGGER.info(
            "Sodium GL indirect terrain: {} path, {} of {} draws prepared",
            SodiumGlIndirect.persistent() ? "device copy" : "buffer sub-data",
            preparedDraws,
            SodiumGlIndirect.preparedDraws + SodiumGlIndirect.uploadedDraws
         );
      }
   }


   public static void countDraw(boolean prepared) {
      if (prepares < REPORT_AFTER) {
         if (prepared) {
            preparedDraws++;
         } else {
            uploadedDraws++;
         }
      }
   }

   /**
    * Queues a batch to be prepared. A batch with no commands is skipped.
    */
   public static void queue(Batch batch) {
      // The command address is tested, not the byte count; a batch whose address is 0 is never
      // queued.
      if (batch.polydium$commands() != 0) {
         pending.add(batch);
      }
   }

   /**
    * Uploads every queued batch and hands each the slice its commands were copied to, then
    * clears the queue.
    */
   public static void flushPrepared() {
      int count = pending.size();
      if (count == 0) {
         return;
      }

      try {
         // Uses the same cached persistent-mapping test as upload, so prepared and one-off uploads
         // take the same path.
         if (SodiumGlIndirect.persistent()) {
            SodiumGlIndirect.copyToDevice(count);
         } else {
            SodiumGlIndirect.uploadToRing(count);
         }
      } finally {
         pending.clear();
      }
   }

   private static void uploadToRing(int count) {
      long total = 0;
      for (int i = 0; i < count; i++) {
         total += pending.get(i).polydium$commandBytes();
      }

      // nmemRealloc with a 0 pointer allocates fresh memory, so the first flush needs no separate
      // allocation.
      if (total > SodiumGlIndirect.scratchSize) {
         SodiumGlIndirect.scratch = MemoryUtil.nmemRealloc(SodiumGlIndirect.scratch, total);
         SodiumGlIndirect.scratchSize = total;
      }

      long written = 0;
      for (int i = 0; i < count; i++) {
         Batch batch = pending.get(i);
         int bytes = batch.polydium$commandBytes();
         MemoryUtil.memCopy(batch.polydium$commands(), SodiumGlIndirect.scratch + written, bytes);
         written += bytes;
      }

      // One write for all batches; toIntExact throws if they total more than Integer.MAX_VALUE
      // bytes.
      GpuBufferSlice target = SodiumGlIndirect.ringUpload(SodiumGlIndirect.scratch, Math.toIntExact(total));
      int context = SodiumGlIndirect.context();
      // Recorded after ringUpload, so its overlap check compares only earlier ranges and never
      // invalidates this one.
      preparedStart[context] = target.offset();
      preparedEnd[context] = target.offset() + total;
      written = 0;
      for (int i = 0; i < count; i++) {
         Batch batch = pending.get(i);
         int bytes = batch.polydium$commandBytes();
         // Batches of 40 and 60 bytes written at ring offset 1000 get bytes 1000 to 1039 and 1040
         // to 1099.
         batch.polydium$prepared(target.slice(written, bytes), generation[context]);
         written += bytes;
      }
   }

   private static void copyToDevice(int count) {
      CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
      TransientMemory memory = encoder.transientMemory();
      // One stamp for every batch of this flush, read before any group is written.
      long prepared = generation[context()];
      // Group batches into allocations of at most PREPARED_GROUP_SIZE bytes; a larger batch gets
      // an allocation of its own.
      int start = 0;
      while (start < count) {
         long total = pending.get(start).polydium$commandBytes();
         int end = start + 1;
         // With the 524288-byte cap, batches of 300000, 200000 and 100000 bytes form a group of
         // 500000 and one of 100000, since adding the third would make 600000.
         while (end < count && total + pending.get(end).polydium$commandBytes() <= PREPARED_GROUP_SIZE) {
            total += pending.get(end).polydium$commandBytes();
            end++;
         }

         // Commands go into mapped staging memory first and are then copied on the device into
         // this allocation, whose slices the batches keep.
         GpuBufferSlice target = memory.allocateGpu(total, 4, 520);
         GpuBufferSlice source;
         try (GpuBufferSlice.MappedView staging = memory.allocateStaging(total, 4, 16)) {
            long dst = MemoryUtil.memAddress(staging.data());
            long written = 0;
            for (int i = start; i < end; i++) {
               Batch batch = pending.get(i);
               int bytes = batch.polydium$commandBytes();
               MemoryUtil.memCopy(batch.polydium$commands(), dst + written, bytes);
               batch.polydium$prepared(target.slice(written, bytes), prepared);
               written += bytes;
            }
            source = staging.slice();
         }

         // The copy is recorded once per group on the single encoder made for this flush.
         encoder.copyToBuffer(source, target);
         start = end;
      }
   }

    public static boolean supported() {
      if (supported < 0) {
         supported = RenderSystem.getDevice().getDeviceInfo().features().multiDrawIndirect() ? 1 : 0;
      }
      return supported == 1;
   }

    /**
    * Places commands on the GPU and returns the slice they live at.
    *
    */
    public static GpuBufferSlice upload(long commands, int bytes) {
      if (persistent()) {
          return RenderSystem.getDevice().createCommandEncoder()
            .transientMemory()
            .uploadGpu(MemoryUtil.memByteBuffer(commands, bytes), 4, 512);
      }
      return SodiumGlIndirect.ringUpload(commands, bytes);
   }

   private static GpuBufferSlice ringUpload(long commands, int bytes) {
      // A write larger than the ring gets a new ring of at least RING_SIZE bytes, written from
      // offset 0.
      if (ring == null || ring.size() < bytes) {
         if (ring != null) {
            ring.close();
         }
         ring = RenderSystem.getDevice().createBuffer(() -> "Polydium Sodium indirect commands", 520, Math.max(RING_SIZE, bytes));
         offset = 0;
      }
      // A 4194304-byte ring at offset 4194000 with 400 bytes would end at 4194400, so the write
      // goes to offset 0.
      if (offset + bytes > ring.size()) {
         offset = 0;
      }
      // A write over bytes that a context's prepared batches still point at invalidates that
      // context's generation.
      for (int c = 0; c < 2; c++) {
         // Half-open overlap test: a prepared range 0 to 100 and a 100-byte write at 50 overlap
         // because 50 < 100 and 150 > 0, so that context gets a new generation and forgets its
         // range.
         if (preparedStart[c] >= 0 && offset < preparedEnd[c] && offset + bytes > preparedStart[c]) {
            generation[c] = ++generationCounter;
            preparedStart[c] = -1;
         }
      }
      // The write goes through the indirect binding point, which stays bound to the ring
      // afterwards.
      GlStateManager._glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, ((GlBuffer) ring).handle());
      GL15C.nglBufferSubData(GL40C.GL_DRAW_INDIRECT_BUFFER, offset, bytes, commands);
      GpuBufferSlice slice = ring.slice(offset, bytes);
      offset += bytes;
      return slice;
   }

   /**
    * A draw batch whose indirect commands can be prepared ahead of drawing.
    */
   public interface Batch {
      /**
       * Native address of the batch's command data.
       */
      long polydium$commands();

      /**
       * Number of bytes to read from that address.
       */
      int polydium$commandBytes();

      /**
       * Receives the slice its commands now occupy and the generation current when they were
       * written.
       */
      void polydium$prepared(GpuBufferSlice slice, long generation);
   }
}
