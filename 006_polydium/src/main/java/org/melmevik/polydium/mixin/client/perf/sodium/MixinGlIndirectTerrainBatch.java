/*
 * Keeps a native array of indexed-indirect draw commands beside each Sodium GL draw batch and
 * fills it as draws are put. At draw time, one drawIndexedIndirect call replaces the batch's own
 * draw. The memory is allocated in the constructor only when SodiumGlIndirect.supported(), written
 * by put, and freed by delete. A zero in polydium$commands means no memory exists, and every hook
 * then steps aside. A slice handed in through polydium$prepared is used once if it still matches;
 * otherwise the commands are uploaded during the draw.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;

import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SodiumGlIndirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gpu.device.batch.GLDrawBatch", remap = false)
public abstract class MixinGlIndirectTerrainBatch implements SodiumGlIndirect.Batch {

    @Unique
    private long polydium$commands;
    @Unique
    private GpuBufferSlice polydium$prepared;
    /**
     * Generation stamp of the prepared slice. The draw compares it with
     * SodiumGlIndirect.generation() to reject a slice made in an older generation.
     */
    @Unique
    private long polydium$preparedGeneration;

    @Override
    public long polydium$commands() {
        return this.polydium$commands;
    }

    @Override
    public int polydium$commandBytes() {
        // size counts the draws put so far, so 50 draws give 50 × 20 = 1000 bytes.
        return ((MultiDrawBatch) (Object) this).size * SodiumGlIndirect.COMMAND_SIZE;
    }

    @Override
    public void polydium$prepared(GpuBufferSlice commands, long generation) {
        this.polydium$prepared = commands;
        this.polydium$preparedGeneration = generation;
    }

    // one 20-byte indirect command per draw, instance count preset to 1
    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$allocCommands(int capacity, CallbackInfo ci) {
        if (!SodiumGlIndirect.supported()) {
            return;
        }
        // Multiplying in long keeps large capacities from overflowing int.
        long bytes = capacity * (long) SodiumGlIndirect.COMMAND_SIZE;
        long commands = MemoryUtil.nmemAlignedAlloc(32, bytes);
        MemoryUtil.memSet(commands, 0, bytes);
        for (int i = 0; i < capacity; i++) {
            // Offset 4 is the second int of each command, its instance count. The other fields
            // stay zero until put writes them.
            MemoryUtil.memPutInt(commands + i * (long) SodiumGlIndirect.COMMAND_SIZE + 4, 1);
        }
        this.polydium$commands = commands;
    }

    // baseInstance stays zero from the initial memSet
    @Inject(method = "put", at = @At("TAIL"))
    private void polydium$putCommand(int size, int elementCount, int baseVertex, long elementOffset, CallbackInfo ci) {
        long commands = this.polydium$commands;
        if (commands == 0) {
            return;
        }
        // The first argument picks the slot, so slot 2 starts at byte 40. The ints at offsets 0, 8
        // and 12 get the element count, the element offset cast to int, and the base vertex.
        long command = commands + size * (long) SodiumGlIndirect.COMMAND_SIZE;
        MemoryUtil.memPutInt(command, elementCount);
        MemoryUtil.memPutInt(command + 8, (int) elementOffset);
        MemoryUtil.memPutInt(command + 12, baseVertex);
    }

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void polydium$drawIndirect(DrawContext context, CallbackInfo ci) {
        // This flag is set before any check, so it is true even when the batch's own draw goes on
        // to run.
        SodiumGlIndirect.batchDrawing = true;
        GpuBufferSlice prepared = this.polydium$prepared;
        // The prepared slice is cleared before any early return, so a slice serves at most one
        // draw.
        this.polydium$prepared = null;
        long commands = this.polydium$commands;
        if (commands == 0
            || SodiumGlIndirect.irisTessellation
            || !PolydiumToggles.glIndirectTerrain) {
            return;
        }
        int count = ((MultiDrawBatch) (Object) this).size;
        // The prepared slice is used only if it comes from the current generation, holds exactly
        // count commands and its buffer is still open. For example, 50 draws need a 1000-byte
        // slice. Otherwise the commands are uploaded now.
        boolean usable = prepared != null
            && this.polydium$preparedGeneration == SodiumGlIndirect.generation()
            && prepared.length() == count * (long) SodiumGlIndirect.COMMAND_SIZE
            && !prepared.buffer().isClosed();
        SodiumGlIndirect.countDraw(usable);
        if (!usable) {
            prepared = SodiumGlIndirect.upload(commands, count * SodiumGlIndirect.COMMAND_SIZE);
        }
        context.getPass().drawIndexedIndirect(prepared, count);
        // Cancelling stops the batch's own draw from running after the indirect one.
        ci.cancel();
    }

    @Inject(method = "delete", at = @At("TAIL"))
    private void polydium$freeCommands(CallbackInfo ci) {
        if (this.polydium$commands != 0) {
            MemoryUtil.nmemAlignedFree(this.polydium$commands);
            // Zeroing the field makes a repeated delete, and any later put or draw, find no
            // memory.
            this.polydium$commands = 0;
        }
    }
}
