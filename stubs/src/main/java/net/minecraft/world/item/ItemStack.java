/* Stand-in for Minecraft's ItemStack (26.x names, plain). */
package net.minecraft.world.item;

import net.minecraft.class_1799;

public class ItemStack extends class_1799 {
    public static final ItemStack EMPTY = new ItemStack();

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public boolean is(Item item) {
        return false;
    }
}
