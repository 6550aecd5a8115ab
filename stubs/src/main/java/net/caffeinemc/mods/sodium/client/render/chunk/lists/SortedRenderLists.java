/* Stand-in for Sodium's SortedRenderLists (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public class SortedRenderLists {
    private final java.util.List<ChunkRenderList> lists = new java.util.ArrayList<>();

    /**
     * Nothing ever adds to lists, so this iterator is always empty, unlike Sodium's lists, which
     * culling fills.
     */
    public java.util.Iterator<ChunkRenderList> iterator() {
        return lists.iterator();
    }
}
