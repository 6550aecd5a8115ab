/*
 * Hooks the iterator that tickVisibleRenders walks over the sorted render lists. On a cache miss
 * the hook drains that iterator itself, adding each region's unique sprites to a reused identity
 * set. It then marks every sprite active and returns an empty iterator so the original loop does
 * no work.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collections;
import java.util.Iterator;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.minecraft.class_1058;

import org.melmevik.polydium.client.perf.IrisShaders;
import org.melmevik.polydium.client.perf.SpriteSet;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the visible-render walk in tickVisibleRenders with a set of the regions'
 * unique sprites, cached per render list set and SpriteSet generation, and marks those
 * sprites active directly. Outside the shadow pass the result is cached. If a region
 * lacks the sprite cache, the original walk is used from then on.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class MixinSpriteSetManager {
    /**
     * Its identity is half of the cache key compared against polydium$setLists.
     */
    @Shadow private SortedRenderLists renderLists;

    /**
     * Cleared and refilled on every rebuild instead of being reallocated.
     */
    @Unique private final ReferenceOpenHashSet<class_1058> polydium$spriteSet = new ReferenceOpenHashSet<>();
    @Unique private class_1058[] polydium$sprites;
    @Unique private SortedRenderLists polydium$setLists;
    @Unique private int polydium$setGeneration;
    /**
     * Only ever set to true, so after the first missing region every later call returns the
     * original iterator.
     */
    @Unique private boolean polydium$setUnsupported;

    @ModifyExpressionValue(
            method = "tickVisibleRenders",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/lists/SortedRenderLists;iterator()Ljava/util/Iterator;"),
            require = 0
    )
    private Iterator<ChunkRenderList> polydium$markSpriteSet(Iterator<ChunkRenderList> lists) {
        if (polydium$setUnsupported) return lists;
        SortedRenderLists current = this.renderLists;
        int generation = SpriteSet.generation();
        class_1058[] sprites;
        // A rebuild happens when either the lists object or the generation differs, e.g. a cached
        // generation of 3 against a current 4.
        if (current != polydium$setLists || generation != polydium$setGeneration) {
            ReferenceOpenHashSet<class_1058> set = polydium$spriteSet;
            set.clear();
            while (lists.hasNext()) {
                ChunkRenderList list = lists.next();
                // Lists with no sprite sections are skipped, so their region is never checked for
                // the cache.
                if (list.getSectionsWithSpritesCount() == 0) continue;
                if (!(list.getRegion() instanceof SpriteSet.Access access)) {
                    polydium$setUnsupported = true;
                    LoggerFactory.getLogger("polydium/perf").debug("SpriteSet stands down: region sprite cache is missing");
                    // The passed iterator is already partly consumed, so a fresh one from the
                    // current lists lets the original walk see every list.
                    return current.iterator();
                }
                SpriteSet.add(set, access.polydium$uniqueSprites());
            }
            // The array snapshot stays valid after the next set.clear().
            sprites = set.toArray(new class_1058[0]);
            // Shadow-pass results are used once but not stored, so the cache keeps the main-pass
            // key.
            if (!IrisShaders.shadowPass()) {
                polydium$sprites = sprites;
                polydium$setLists = current;
                polydium$setGeneration = generation;
            }
        } else {
            sprites = polydium$sprites;
        }
        for (class_1058 sprite : sprites) {
            SpriteUtil.INSTANCE.markSpriteActive(sprite);
        }
        // Sprites are already marked, so the original loop body must not run.
        return Collections.emptyIterator();
    }
}
