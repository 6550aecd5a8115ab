/*
 * Adds a long stamp to every class_11228$class_11229, read and written through GuiItemBake.Slot;
 * it starts at zero until set.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "net/minecraft/class_11228$class_11229")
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
