package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11630;
import net.minecraft.class_11632;
import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.minecraft.class_340;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.DebugEntryCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Serves a cacheable debug entry's output from {@link DebugEntryCache} instead of running
 * {@code method_72751} again: on a hit the cache replays the output to the displayer, on a miss the
 * entry runs against a recorder that fills the cache.
 * <p>Inert unless {@code PolydiumToggles.debugEntryCache}.
 */
@Mixin(class_340.class)
public abstract class MixinDebugEntryCache {

    @WrapOperation(
        method = "method_1846",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_11632;method_72751(Lnet/minecraft/class_11630;Lnet/minecraft/class_1937;Lnet/minecraft/class_2818;Lnet/minecraft/class_2818;)V"
        )
    )
    private void polydium$cachedEntry(class_11632 entry, class_11630 displayer, class_1937 level, class_2818 clientChunk, class_2818 serverChunk, Operation<Void> originalEmit) {
        if (!PolydiumToggles.debugEntryCache || !DebugEntryCache.cacheable(entry)) {
            originalEmit.call(entry, displayer, level, clientChunk, serverChunk);
            return;
        }
        long now = System.nanoTime();
        if (DebugEntryCache.replay(entry, displayer, level, clientChunk, serverChunk, now)) return;

        class_11630 recorder = DebugEntryCache.recorder(entry, displayer, level, clientChunk, serverChunk, now);
        originalEmit.call(entry, recorder, level, clientChunk, serverChunk);
        DebugEntryCache.finish(recorder);
    }
}
