/* Stand-in for Minecraft's FluidTags (26.x names, plain). */
package net.minecraft.tags;

public final class FluidTags {
    public static final TagKey<Object> WATER = new TagKey<>("water");
    public static final TagKey<Object> LAVA = new TagKey<>("lava");

    private FluidTags() {
    }
}
