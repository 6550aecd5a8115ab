/*
 * Mixin that adds one boolean field to every SpriteContents.AnimationState and implements
 * AnimatedSpriteOrder.Interpolated's getter and setter over it.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.melmevik.polydium.client.perf.AnimatedSpriteOrder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores a frame-interpolation flag on each {@link SpriteContents.AnimationState}. */
@Mixin(SpriteContents.AnimationState.class)
public abstract class MixinAnimatedSpriteOrderState implements AnimatedSpriteOrder.Interpolated {

    @Unique private boolean polydium$interpolateFrames;

    @Override public boolean polydium$interpolateFrames() { return polydium$interpolateFrames; }

    /**
     * The setter overloads the getter's name and differs only by its boolean parameter.
     */
    @Override public void polydium$interpolateFrames(boolean interpolate) { polydium$interpolateFrames = interpolate; }
}
