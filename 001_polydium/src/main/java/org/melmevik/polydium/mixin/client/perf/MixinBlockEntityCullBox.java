/*
 * Adds two per-instance fields to class_2586 and implements BlockEntityCullBox over them.
 * polydium$setCullBox writes a class_238 box and an int epoch together, and the two getters read
 * them back.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_238;
import net.minecraft.class_2586;

import org.melmevik.polydium.client.perf.BlockEntityCullBox;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the cull box and the renderer epoch it was computed for, for
 * {@link BlockEntityCullBox}.
 */
@Mixin(class_2586.class)
public abstract class MixinBlockEntityCullBox implements BlockEntityCullBox {
    /**
     * Null until the first polydium$setCullBox call.
     */
    @Unique private class_238 polydium$cullBox;
    /**
     * Starts at 0 alongside a null box. Both fields are only ever replaced together, so a box and
     * its epoch always come from the same call.
     */
    @Unique private int polydium$cullBoxEpoch;

    @Override
    public class_238 polydium$storedCullBox() {
        return this.polydium$cullBox;
    }

    @Override
    public int polydium$cullBoxEpoch() {
        return this.polydium$cullBoxEpoch;
    }

    @Override
    public void polydium$setCullBox(class_238 box, int rendererEpoch) {
        this.polydium$cullBox = box;
        this.polydium$cullBoxEpoch = rendererEpoch;
    }
}
