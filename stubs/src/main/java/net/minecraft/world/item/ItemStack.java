/* Stand-in for Minecraft's ItemStack (26.x names, plain). */
package net.minecraft.world.item;

import net.minecraft.class_1799;

public class ItemStack extends class_1799 {
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null;
    }
    public static final ItemStack EMPTY = new ItemStack(null);

    /**
     * Always false, even for the stack's own item.
     */
    public boolean is(Item item) {
        return false;
    }
}
