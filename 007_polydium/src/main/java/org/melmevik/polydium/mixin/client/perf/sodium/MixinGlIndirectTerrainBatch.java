/*
 * Keeps an indirect command buffer alongside Sodium's GL terrain draw batch and replaces its draw
 * with one drawIndexedIndirect call. Commands are allocated at construction, filled in on each
 * put, uploaded in draw and freed in delete. A zero pointer means indirect drawing was unsupported
 * or the buffer was freed, and every hook checks it.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;

import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.perf.SodiumGlIndirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mirrors every range put into the terrain batch as a 20-byte indexed indirect command (count, instance count,
 * first index, base vertex, base instance) and submits the whole batch with a single indirect draw.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gpu.device.batch.GLDrawBatch", remap = false)
public abstract class MixinGlIndirectTerrainBatch {
    @Unique
    private long polydium$commands;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$allocCommands(int capacity, CallbackInfo ci) {
        if (!SodiumGlIndirect.supported()) return;
        // The long multiply keeps large capacities from overflowing int; a capacity of 100 gives
        // 2000 bytes.
        long bytes = capacity * 20L;
        long commands = MemoryUtil.nmemAlignedAlloc(32, bytes);
        // Zeroing leaves base instance, and every field of an unused slot, at zero.
        MemoryUtil.memSet(commands, 0, bytes);
        // Instance count is always 1.
        for (int i = 0; i < capacity; i++) {
            MemoryUtil.memPutInt(commands + i * 20L + 4, 1);
        }
        polydium$commands = commands;
    }

    @Inject(method = "put", at = @At("TAIL"))
    private void polydium$putCommand(int size, int elementCount, int baseVertex, long elementOffset, CallbackInfo ci) {
        long commands = polydium$commands;
        if (commands == 0) return;
        // size is the slot index here, so slot 3 starts at byte 60. Count, first index and base
        // vertex go to offsets 0, 8 and 12, leaving the preset instance count at 4 untouched.
        long command = commands + size * 20L;
        MemoryUtil.memPutInt(command, elementCount);
        MemoryUtil.memPutInt(command + 8, (int) elementOffset);
        MemoryUtil.memPutInt(command + 12, baseVertex);
    }

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void polydium$drawIndirect(DrawContext context, CallbackInfo ci) {
        // Raised even when the original draw path is kept.
        SodiumGlIndirect.batchDrawing = true;
        long commands = polydium$commands;
        // Passes using an Iris tessellation shader keep the original draw path.
        if (commands != 0 && !SodiumGlIndirect.irisTessellation) {
            int count = ((MultiDrawBatch) (Object) this).size;
            // Only the first count commands, count * 20 bytes, are uploaded.
            context.getPass().drawIndexedIndirect(SodiumGlIndirect.upload(commands, count * 20), count);
            ci.cancel();
        }
    }

    @Inject(method = "delete", at = @At("TAIL"))
    private void polydium$freeCommands(CallbackInfo ci) {
        if (polydium$commands != 0) {
            MemoryUtil.nmemAlignedFree(polydium$commands);
            // Resetting to zero stops a second delete from freeing again, and it makes later put
            // calls return early.
            polydium$commands = 0;
        }
    }
}
