package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.util.TransientBlockAllocator;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import org.melmevik.polydium.client.perf.TransientHeapPlacement;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// On rotation, blocks placed in a suboptimal heap are freed instead of being
// returned to the free list, so they are never handed out again.
@Mixin(TransientBlockAllocator.class)
public abstract class MixinTransientBlockRecycle<T> {

    @Shadow
    @Final
    private TransientBlockAllocator.Allocator<T> allocator;
    @Shadow
    @Final
    private ReferenceArrayList<T> freeBlocks;

    // Replaces the rotation lambda that recycles used blocks and frees special ones.
    @Inject(method = "lambda$rotate$1", at = @At("HEAD"), cancellable = true)
    private void polydium$recycleUsedBlocks(ReferenceArrayList<T> used, ReferenceArrayList<T> special, CallbackInfo ci) {
        for (ObjectListIterator<T> it = used.iterator(); it.hasNext(); ) {
            T fresh = it.next();
            if (TransientHeapPlacement.SUBOPTIMAL.remove(fresh)) {
                allocator.free(fresh);
            } else {
                freeBlocks.add(fresh);
            }
        }
        for (ObjectListIterator<T> it = special.iterator(); it.hasNext(); ) {
            T block = it.next();
            TransientHeapPlacement.SUBOPTIMAL.remove(block);
            allocator.free(block);
        }

        ci.cancel();
    }
}
