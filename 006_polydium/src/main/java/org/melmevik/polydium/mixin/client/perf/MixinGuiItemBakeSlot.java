/*
 * Adds a long stamp field to each DynamicAtlasAllocator slot, exposed through GuiItemBake.Slot so
 * that GuiItemBake can read and set it.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "net.minecraft.client.gui.render.DynamicAtlasAllocator$Slot")
public class MixinGuiItemBakeSlot implements GuiItemBake.Slot {
    @Unique
    private long polydium$stamp;

    @Override
    public long polydium$stamp() {
        return this.polydium$stamp;
    }

    @Override
    public void polydium$setStamp(long stamp) {
        this.polydium$stamp = stamp;
    }
}
