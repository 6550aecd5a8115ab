/*
 * Takes over the render list iterator that tickVisibleRenders walks to mark animated sprites
 * active. It gathers the distinct sprites of every region that has sprite-bearing sections,
 * freezes them into an array, and marks each one active itself. It then returns an empty iterator,
 * so the caller's loop gets no lists. The array is rebuilt only when the render lists object or
 * the SpriteSet generation changes; otherwise the frozen array is marked again. While a shader
 * pack is in use, or once a region lacks the sprite cache, the original iterator passes through.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.Collections;
import java.util.Iterator;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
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
 * Collects the atlas sprite set of the chunks actually in render
 * range, frozen per (render lists, sprite set generation), and marks
 * those sprites active in sodium's sprite tracker.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class MixinSpriteSetManager {
    @Shadow
    private SortedRenderLists renderLists;

    @Unique
    private final ReferenceOpenHashSet<TextureAtlasSprite> polydium$spriteSet = new ReferenceOpenHashSet<>();

    @Unique
    private TextureAtlasSprite[] polydium$sprites;

    @Unique
    private SortedRenderLists polydium$setLists;

    @Unique
    private int polydium$setGeneration;

    /**
     * Set once a region without the sprite cache is seen; nothing here clears it, so the hook
     * stays out of the way from then on.
     */
    @Unique
    private boolean polydium$setUnsupported;

    @ModifyExpressionValue(
            method = "tickVisibleRenders",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/lists/SortedRenderLists;iterator()Ljava/util/Iterator;"),
            require = 0)
    private Iterator<ChunkRenderList> polydium$markSpriteSet(Iterator<ChunkRenderList> allRenderLists) {
        if (polydium$setUnsupported || IrisShaders.packInUse()) {
            // Forgetting the lists forces a rebuild once the pack is turned off, because the next
            // lists object can no longer match null.
            polydium$setLists = null;

            return allRenderLists;
        }

        final SortedRenderLists lists = renderLists;
        final int generation = SpriteSet.generation();

        // The frozen array is keyed on the lists object's identity plus the generation; with the
        // same lists and, say, generation 5 on both ticks, the rebuild is skipped and only the
        // marking loop runs.
        if (lists != polydium$setLists || generation != polydium$setGeneration) {
            final ReferenceOpenHashSet<TextureAtlasSprite> sprites = polydium$spriteSet;
            // The one set is reused across rebuilds and cleared first, so sprites of regions that
            // left render range drop out.
            sprites.clear();

            while (allRenderLists.hasNext()) {
                ChunkRenderList renderList = allRenderLists.next();

                if (renderList.getSectionsWithSpritesCount() == 0) {
                    continue;
                }

                if (!(renderList.getRegion() instanceof SpriteSet.Access access)) {
                    polydium$setUnsupported = true;

                    LoggerFactory.getLogger("polydium/perf")
                            .debug("SpriteSet stands down: region sprite cache is missing");
                    // The passed iterator was partly consumed by the loop above, so a fresh one is
                    // returned for the original code to walk in full.
                    return lists.iterator();
                }

                SpriteSet.add(sprites, access.polydium$uniqueSprites());
            }

            // A plain array keeps the per-tick marking loop off the hash set; if a rebuild stops
            // early above, the old array stays but is never read again.
            polydium$sprites = sprites.toArray(new TextureAtlasSprite[0]);
            polydium$setLists = lists;
            polydium$setGeneration = generation;
        }

        for (TextureAtlasSprite sprite : polydium$sprites) {
            SpriteUtil.INSTANCE.markSpriteActive(sprite);
        }

        // Every sprite is already marked, so the caller's loop is given nothing to do.
        return Collections.emptyIterator();
    }
}
