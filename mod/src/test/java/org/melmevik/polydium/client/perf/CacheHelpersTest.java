/*
 * Tests the caches that let text, name tags, section block states and block-entity light skip
 * repeated work. Each cache is filled by one call and probed by a later one with matching or
 * changed keys. Prepared text is keyed by font generation, style and render arguments, and
 * second-sighting text must be immutable. Name-tag widths are keyed by font and FontGeneration,
 * shared section states count their holders, and light uses per-section generations. Several of
 * these caches are static, so the order of calls inside each test matters.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.world.PalettedContainerROExtension;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.client.gui.Font;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.junit.jupiter.api.Test;

/** The caches that remember text, name tags, section states and block-entity light. */
class CacheHelpersTest {
    @Test
    void preparedTextIsCachedPerRunAndRenderParameters() {
        // begin opens a run for a font generation and add appends each character with its style;
        // calling begin with 2 later empties the cache.
        PreparedTextCache<String> cache = new PreparedTextCache<>(8);
        Style style = Style.EMPTY;
        cache.begin(1);
        assertTrue(cache.add(0, style, 'h'));
        assertTrue(cache.add(1, style, 'i'));
        // The first get misses and records the key; miss() returns that key so that put can store
        // the prepared value under it.
        assertNull(cache.get(1, 2, 0xFFFFFF, 0, 0));
        cache.put(cache.miss(), "prepared hi");
        cache.begin(1);
        cache.add(0, style, 'h');
        // A separately built Style with the same values still matches, so styles are compared by
        // equality.
        cache.add(1, new Style(false, FontDescription.DEFAULT), 'i');
        assertEquals("prepared hi", cache.get(1, 2, 0xFFFFFF, 0, 0), "equal styles match");
        cache.begin(1);
        cache.add(0, style, 'h');
        cache.add(1, style, 'i');
        assertNull(cache.get(1, 3, 0xFFFFFF, 0, 0), "another position");
        cache.begin(2);
        cache.add(0, style, 'h');
        cache.add(1, style, 'i');
        assertNull(cache.get(1, 2, 0xFFFFFF, 0, 0), "a new font generation empties the cache");
        assertTrue(PreparedTextCache.cacheable(style));
        // A style built with true as its first argument is not cacheable.
        assertFalse(PreparedTextCache.cacheable(new Style(true, FontDescription.DEFAULT)));
    }

    @Test
    void preparedTextIsRememberedOnItsSecondSightingIfImmutable() {
        PreparedTextCache<String> cache = new PreparedTextCache<>(8);
        String text = "static text";
        // Text must be seen twice before remember keeps anything; both sightings return null.
        assertNull(cache.seen(text, 0, 0, 1, 0, 0));
        assertNull(cache.seen(text, 0, 0, 1, 0, 0));
        assertEquals("prepared", cache.remember("prepared"));
        assertEquals("prepared", cache.seen(text, 0, 0, 1, 0, 0));
        // A StringBuilder can change after it is seen, so remember after it keeps nothing.
        StringBuilder mutable = new StringBuilder("changing");
        cache.seen(mutable, 0, 0, 1, 0, 0);
        cache.seen(mutable, 0, 0, 1, 0, 0);
        cache.remember("not kept");
        assertNull(cache.seen(mutable, 0, 0, 1, 0, 0), "mutable text is never remembered");
        // An immutable Guava list counts as unchanging, so its parts can key the cache.
        ImmutableList<Object> parts = ImmutableList.of("a", 1, Style.EMPTY);
        cache.seen(parts, 0, 0, 1, 0, 0);
        cache.seen(parts, 0, 0, 1, 0, 0);
        cache.remember("parts");
        assertEquals("parts", cache.seen(parts, 0, 0, 1, 0, 0));
    }

    @Test
    void nameTagsAreSnapshottedOnlyWhenStatic() {
        MutableComponent plain = Component.literal("Steve");
        plain.append(Component.literal(" [AFK]"));
        // remembered returns a new component, and the sibling count of 1 shows that the appended
        // part came along.
        Component snapshot = NameTagReuse.remembered(plain);
        assertNotSame(plain, snapshot);
        assertEquals(1, snapshot.getSiblings().size());
        MutableComponent translated = MutableComponent.create(new TranslatableContents("chat.type", null, new Object[]{Component.literal("x"), 3}));
        assertTrue(NameTagReuse.isStatic(translated));
        Component copy = NameTagReuse.remembered(translated);
        // The translatable arguments array is copied, so later changes to the original cannot
        // reach the snapshot.
        assertNotSame(((TranslatableContents) translated.getContents()).getArgs(), ((TranslatableContents) copy.getContents()).getArgs());
        // Contents of an anonymous subclass count as dynamic, and any component holding them as a
        // sibling cannot be snapshotted.
        MutableComponent dynamic = MutableComponent.create(new net.minecraft.network.chat.ComponentContents() {
        });
        assertFalse(NameTagReuse.isStatic(dynamic));
        assertNull(NameTagReuse.remembered(Component.literal("score ").append(dynamic)));
        // A null remembered value never matches.
        assertFalse(NameTagReuse.matches(null, plain));
        assertTrue(NameTagReuse.matches(plain, plain));
    }

    @Test
    void nameTagWidthsArePerFontAndGeneration() {
        Font font = new Font();
        MutableComponent name = Component.literal("Alex");
        // The width before putWidth is whatever an uncached lookup gives; the later misses are
        // compared with it.
        int none = NameTagReuse.width(font, name);
        NameTagReuse.putWidth(font, name, 24);
        assertEquals(24, NameTagReuse.width(font, name));
        assertEquals(none, NameTagReuse.width(new Font(), name), "another font");
        // Bumping the global generation drops every cached width.
        FontGeneration.bump();
        assertEquals(none, NameTagReuse.width(font, name), "fonts reloaded");
    }

    /** A section whose states unpack to one state, as Sodium's container extension does. */
    private static final class Container implements PalettedContainerRO<BlockState>, PalettedContainerROExtension<BlockState> {
        final BlockState state = new BlockState();
        /**
         * Counts fills so the test can show the states were unpacked only once.
         */
        int unpacks;

        /**
         * Fills the whole array with one state, which the shared array's first slot is checked
         * against.
         */
        public void sodium$unpack(BlockState[] values) {
            unpacks++;
            Arrays.fill(values, state);
        }
    }

    /**
     * A section carrying the slot that SectionStates uses to store its shared array.
     */
    private static final class Section extends ClonedChunkSection implements SectionStates.Access {
        SectionStates.Shared states;

        Section(SectionPos position, PalettedContainerRO<BlockState> data) {
            super(position, data);
        }

        public SectionStates.Shared polydium$states() {
            return states;
        }

        public void polydium$states(SectionStates.Shared states) {
            this.states = states;
        }
    }

    @Test
    void sectionStatesAreUnpackedOnceAndSharedWhileHeld() {
        SectionPos origin = new SectionPos(0, 4, 0);
        Container container = new Container();
        Section section = new Section(origin, container);
        SectionStates.Shared[] held = new SectionStates.Shared[2];
        // held receives one Shared per call at the index given by the last argument, so release
        // can drop all of them together.
        BlockState[] first = SectionStates.shared(section, new ChunkRenderContext(origin), held, 0);
        assertSame(container.state, first[0]);
        // A context for the neighbouring section reuses the array already stored on the section,
        // so the container unpacks once and the holder count reaches 2.
        BlockState[] second = SectionStates.shared(section, new ChunkRenderContext(new SectionPos(1, 4, 0)), held, 1);
        assertSame(first, second, "a neighbour reuses the unpacked states");
        assertEquals(1, container.unpacks);
        assertEquals(2, held[0].get(), "two holders");
        // release empties the held slots and brings the count to 0, while the section keeps its
        // Shared object.
        SectionStates.release(held);
        assertNull(held[0]);
        assertEquals(0, section.polydium$states().get());
        // A section with no container data gives a 4096-entry array, 16 per axis.
        BlockState[] air = SectionStates.shared(new Section(origin, null), new ChunkRenderContext(origin), held, 0);
        assertEquals(16 * 16 * 16, air.length, "an empty section is air");
        assertNull(SectionStates.shared(new ClonedChunkSection(origin, container), new ChunkRenderContext(origin), held, 0), "a section without the slot is not shared");
        assertNull(SectionStates.shared(new Section(origin, container), new ChunkRenderContext(new SectionPos(9, 9, 9)), held, 0), "only the origin section unpacks");
    }

    @Test
    void blockEntityLightGenerationsMoveAroundAChange() {
        // generation takes block coordinates and invalidateAround takes section coordinates: block
        // 20,70,20 is in section 1,4,1, block 47,95,47 is in neighbour 2,5,2, and block 48,70,20
        // is in section 3,4,1, two away.
        int before = BlockEntityLight.generation(20, 70, 20);
        BlockEntityLight.invalidateAround(1, 4, 1);
        int after = BlockEntityLight.generation(20, 70, 20);
        assertTrue(after > before);
        assertEquals(after, BlockEntityLight.generation(47, 95, 47), "the neighbouring sections share it");
        assertEquals(before, BlockEntityLight.generation(48, 70, 20), "two sections away is untouched");
        // Forgetting chunk 1,1 brings block 20,70,20 back to its earlier generation.
        BlockEntityLight.forgetChunk(1, 1);
        assertEquals(before, BlockEntityLight.generation(20, 70, 20));
        // Block -40,-20,-40 is in section -3,-2,-3, invalidated just here; after clear its
        // generation is still above every earlier value.
        BlockEntityLight.invalidateAround(-3, -2, -3);
        BlockEntityLight.clear();
        assertTrue(BlockEntityLight.generation(-40, -20, -40) > after, "clearing raises the floor for every section");
    }
}
