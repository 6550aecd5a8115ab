/* Stand-in for Minecraft's Items (26.x names, plain). */
package net.minecraft.world.item;

public final class Items {
    public static final Item DRAGON_HEAD = new Item();

    private Items() {
    }
}
