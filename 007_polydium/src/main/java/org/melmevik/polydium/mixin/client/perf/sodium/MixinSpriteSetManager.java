/*
 * Hooks the render-lists iterator fetched in tickVisibleRenders. When the cache is current it
 * marks the cached sprites active itself and hands back an empty iterator, so sodium's own loop
 * marks nothing. The cache is built by draining the real iterator once, only after two consecutive
 * calls see the same lists and generation; for example, call one records the key and returns the
 * real iterator, call two builds and marks, and later calls just mark. Shadow passes and
 * stood-down managers always get the real iterator.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collections;
import java.util.Iterator;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.perf.IrisShaders;
import org.melmevik.polydium.client.perf.SpriteSet;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Marks the animated sprites of visible sections active from a cached set instead of letting
 * sodium walk the render lists each time. The set is keyed by the render lists instance and the
 * sprite-set generation, and is only rebuilt once two consecutive calls see the same key. Regions
 * without the sprite accessor stand the subsystem down permanently. Shadow passes are left
 * untouched.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class MixinSpriteSetManager {

    /**
     * Lists of the current visible sections; the cache is keyed on this reference, not its
     * contents.
     */
    @Shadow
    private SortedRenderLists renderLists;

    /**
     * Reused scratch set for rebuilds; identity hashing, so each sprite object is counted once.
     */
    @Unique
    private final ReferenceOpenHashSet<TextureAtlasSprite> polydium$spriteSet = new ReferenceOpenHashSet<>();

    /**
     * Cached sprites marked on each call; a copy of the set, so clearing the set does not change
     * it.
     */
    @Unique
    private TextureAtlasSprite[] polydium$sprites;

    /**
     * Lists and generation the cached array was built for.
     */
    @Unique
    private SortedRenderLists polydium$setLists;

    @Unique
    private int polydium$setGeneration;

    /**
     * Key seen on the previous call that did not match the cache; a rebuild needs a second
     * sighting.
     */
    @Unique
    private SortedRenderLists polydium$lastLists;

    @Unique
    private int polydium$lastGeneration;

    /**
     * Set once and never cleared, so after a failure every later call gets the real iterator.
     */
    @Unique
    private boolean polydium$setUnsupported;

    @ModifyExpressionValue(
            method = "tickVisibleRenders",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/lists/SortedRenderLists;iterator()Ljava/util/Iterator;"
            ),
            require = 0
    )
    private Iterator<ChunkRenderList> polydium$markSpriteSet(final Iterator<ChunkRenderList> original) {
        if (polydium$setUnsupported || IrisShaders.shadowPass()) return original;

        final SortedRenderLists lists = this.renderLists;
        // Read once per call, so the comparison and the stored value agree.
        final int generation = SpriteSet.generation();
        TextureAtlasSprite[] sprites = polydium$sprites;

        if (lists != polydium$setLists || generation != polydium$setGeneration) {
            // (Re)build only after two consecutive calls see the same render lists and
            // generation; until then sodium walks the lists itself.
            if (lists != polydium$lastLists || generation != polydium$lastGeneration) {
                polydium$lastLists = lists;
                polydium$lastGeneration = generation;
                return original;
            }

            final ReferenceOpenHashSet<TextureAtlasSprite> set = polydium$spriteSet;
            set.clear();

            final Iterator<ChunkRenderList> it = original;
            while (it.hasNext()) {
                final ChunkRenderList renderList = it.next();
                // Lists with no sections holding sprites add nothing and never need the accessor.
                if (renderList.getSectionsWithSpritesCount() == 0) continue; // no sections with sprites in this list
                if (!(renderList.getRegion() instanceof SpriteSet.Access access)) {
                    // the region lacks the sprite accessor - stand down permanently and hand
                    // a fresh iterator to the caller
                    polydium$setUnsupported = true;
                    LoggerFactory.getLogger("polydium/perf").debug("SpriteSet stands down: region sprite cache is missing");
                    // The real iterator has been partly drained here, so a fresh one is handed
                    // back to let sodium walk every list.
                    return lists.iterator();
                }
                final ByteIterator sectionIterator = renderList.sectionsWithSpritesIterator();
                if (sectionIterator == null) continue;
                while (sectionIterator.hasNext()) {
                    SpriteSet.add(set, access.polydium$sectionSprites(sectionIterator.nextByteAsInt()));
                }
            }

            // The cache key is stored only after a complete walk, so a stand-down never leaves a
            // half-built array marked as current.
            polydium$sprites = sprites = set.toArray(new TextureAtlasSprite[0]);
            polydium$setLists = lists;
            polydium$setGeneration = generation;
        }

        for (final TextureAtlasSprite sprite : sprites) SpriteUtil.INSTANCE.markSpriteActive(sprite);

        // Empty, because the real iterator was either drained by the rebuild or its work was done
        // by the marking above.
        return Collections.emptyIterator();
    }
}
