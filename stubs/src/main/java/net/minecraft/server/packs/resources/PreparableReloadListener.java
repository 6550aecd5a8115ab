/* Stand-in for Minecraft's PreparableReloadListener (26.x names, plain). */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /* The barrier between a reload's prepare and apply stages. */
    interface PreparationBarrier {
    }
    public static class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}
