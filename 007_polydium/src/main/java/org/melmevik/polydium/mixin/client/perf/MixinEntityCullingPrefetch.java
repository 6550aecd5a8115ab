/*
 * Caches, per chunk, the cullables that EntityCulling's prefetchBlockEntityData appends, and
 * replays them on later frames instead of calling the original. A generation counter stamps each
 * cached array, and the chunk cache is both queried and filled with the current generation. At the
 * start of extractEntityData the counter is bumped when the renderer epoch or the block entity
 * whitelist has changed. Both hooks act only on the client's main thread.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;

import org.melmevik.polydium.client.perf.BlockEntityCullBox;
import org.melmevik.polydium.client.perf.ChunkPrefetchCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reuses a chunk's prefetched block entity cullables across frames while the
 * renderer epoch and the block entity whitelist stay unchanged.
 */
@Pseudo
@Mixin(targets = "dev.tr7zw.entityculling.EntityCullingModBase", remap = false)
public abstract class MixinEntityCullingPrefetch {
    @Shadow
    public Set<BlockEntityType<?>> blockEntityWhitelist;

    /**
     * Increases each time the tracked inputs change. It starts at 0, together with a renderer
     * epoch of 0 and an empty whitelist snapshot.
     */
    @Unique
    private int polydium$generation;

    @Unique
    private int polydium$rendererEpoch;

    /**
     * A copied snapshot, so changes made later to the live whitelist set show up as inequality
     * instead of being shared with it.
     */
    @Unique
    private Set<BlockEntityType<?>> polydium$whitelist = Set.of();

    @Inject(method = "extractEntityData", at = @At("HEAD"), require = 0, expect = 0)
    private void polydium$checkPrefetchInputs(CallbackInfo ci) {
        // Calls from other threads leave the generation and the snapshots untouched.
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        int epoch = BlockEntityCullBox.RENDERER_EPOCH.get();
        // Uses set equality, so a rebuilt whitelist holding the same types does not bump the
        // generation.
        if (epoch != this.polydium$rendererEpoch || !this.polydium$whitelist.equals(this.blockEntityWhitelist)) {
            this.polydium$rendererEpoch = epoch;
            this.polydium$whitelist = Set.copyOf(this.blockEntityWhitelist);
            this.polydium$generation++;
        }
    }

    @WrapOperation(method = "extractEntityData", at = @At(value = "INVOKE", target = "Ldev/tr7zw/entityculling/EntityCullingModBase;prefetchBlockEntityData(Ljava/util/List;Ljava/util/Map;)V"), require = 0, expect = 0)
    private void polydium$cachedPrefetch(@Coerce Object mod, List<Object> out, Map<BlockPos, BlockEntity> blockEntities, Operation<Void> original, @Local LevelChunk chunk) {
        Minecraft client = Minecraft.getInstance();
        // Calls from other threads always run the original prefetch and never touch the chunk
        // cache.
        if (!client.isSameThread()) {
            original.call(mod, out, blockEntities);
            return;
        }
        ChunkPrefetchCache cache = (ChunkPrefetchCache) chunk;
        // A non-null array holds this chunk's cullables for the current generation. They are
        // appended in their stored order at the point where the original would have added them.
        Object[] cached = cache.polydium$prefetch(this.polydium$generation);
        if (cached != null) {
            for (Object cullable : cached) {
                out.add(cullable);
            }
            return;
        }
        // Records where the original starts appending, so only this chunk's entries are cached and
        // not what earlier chunks already put into out.
        int start = out.size();
        original.call(mod, out, blockEntities);
        List<Object> added = out.subList(start, out.size());
        BlockEntityRenderDispatcher dispatcher = client.getBlockEntityRenderDispatcher();
        for (Object cullable : added) {
            // Each appended cullable is cast to BlockEntity to look up its renderer class.
            if (!BlockEntityCullBox.fixedBounds(dispatcher.getRenderer((BlockEntity) cullable).getClass())) {
                // A single renderer without fixed bounds leaves the chunk uncached, so its
                // prefetch runs again on the next call.
                return;
            }
        }
        // toArray copies the sublist view, so the cached array is unaffected by later changes to
        // out.
        cache.polydium$setPrefetch(added.toArray(), this.polydium$generation);
    }
}
