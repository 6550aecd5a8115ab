/*
 * Adds one boolean to every class_7764.class_12298 instance and exposes it through
 * AnimatedSpriteOrder.Interpolated, so other mixins can set and read it.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_7764;

import org.melmevik.polydium.client.perf.AnimatedSpriteOrder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_7764.class_12298.class)
public abstract class MixinAnimatedSpriteOrderState implements AnimatedSpriteOrder.Interpolated {
    @Unique
    private boolean polydium$interpolateFrames;

    @Override
    public boolean polydium$interpolateFrames() {
        return polydium$interpolateFrames;
    }

    @Override
    public void polydium$interpolateFrames(boolean interpolate) {
        this.polydium$interpolateFrames = interpolate;
    }
}
