/* Stand-in for Sodium's ChunkRenderList (plain): a region and its sections with geometry. */
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;

public class ChunkRenderList {
    private final RenderRegion region;
    private final int[] sections;

    public ChunkRenderList(RenderRegion region, int... sections) {
        this.region = region;
        this.sections = sections;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public ByteIterator sectionsWithGeometryIterator(boolean reverse) {
        if (sections.length == 0) return null;
        return new ByteIterator() {
            private int index;

            public boolean hasNext() {
                return index < sections.length;
            }

            public int nextByteAsInt() {
                return sections[reverse ? sections.length - 1 - index++ : index++];
            }
        };
    }
}
