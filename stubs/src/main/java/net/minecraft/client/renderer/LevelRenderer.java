/* Stand-in for Minecraft's LevelRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

public class LevelRenderer {
    private final it.unimi.dsi.fastutil.objects.ObjectArrayList<Object> visibleSections = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();

    /**
     * Stays empty; Minecraft fills it per frame.
     */
    public it.unimi.dsi.fastutil.objects.ObjectArrayList<Object> visibleSections() {
        return visibleSections;
    }
}
