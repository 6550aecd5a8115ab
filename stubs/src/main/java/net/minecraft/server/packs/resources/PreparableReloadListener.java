/* Stand-in for Minecraft's PreparableReloadListener (26.x names, plain). */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /* The barrier between a reload's prepare and apply stages. */
    interface PreparationBarrier {
    }
}
