/*
 * Wraps the probe's get in a one-entry memo. When newValue is non-null, when newValue and
 * lastValue are the same objects seen on the previous computed call, and when partialTicks is
 * equal, the stored result is returned without calling the original.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.attribute.EnvironmentAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Memoizes {@code EnvironmentAttributeProbe$ValueProbe.get} in one inner entry, reused while
 * {@code lastValue}, a non-null {@code newValue} and the partial tick are unchanged.
 */
@Mixin(targets = "net.minecraft.world.attribute.EnvironmentAttributeProbe$ValueProbe")
public class MixinEnvironmentAttributeMemo {

    @Shadow private Object lastValue;
    @Shadow private Object newValue;

    @Unique private Object polydium$memoLast;
    @Unique private Object polydium$memoNew;
    @Unique private float polydium$memoPartialTick;
    @Unique private Object polydium$memoResult;

    @WrapMethod(method = "get")
    private Object polydium$memoGet(final EnvironmentAttribute<?> attribute, final float partialTicks, final Operation<Object> original) {
        final Object next = this.newValue;
        // Checks use reference equality, so an equal but newly created object counts as a change.
        // A null newValue always forces a recompute, which also stops the initially null memo
        // fields from producing a false match.
        if (next != null && next == this.polydium$memoNew
            && this.lastValue == this.polydium$memoLast
            && partialTicks == this.polydium$memoPartialTick) {
            return this.polydium$memoResult;
        }
        final Object result = original.call(attribute, partialTicks);
        // The snapshot is taken after the original call, so any change that call makes to
        // lastValue or newValue is what the next call compares against.
        this.polydium$memoLast = this.lastValue;
        this.polydium$memoNew = this.newValue;
        this.polydium$memoPartialTick = partialTicks;
        this.polydium$memoResult = result;
        return result;
    }
}
