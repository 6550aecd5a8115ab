/*
 * Memoizes each value probe's get result in four extra fields. The result is reused while the
 * probe's lastValue and newValue fields hold the same instances as at the last miss and the
 * partial tick is equal. Any miss calls the original and records those inputs with its result.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.attribute.EnvironmentAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Memoizes {@code EnvironmentAttributeProbe.ValueProbe#get} per probe. The cached result is reused
 * while {@code lastValue} and {@code newValue} are the same instances and the partial tick matches.
 */
@Mixin(targets = "net.minecraft.world.attribute.EnvironmentAttributeProbe$ValueProbe")
public class MixinEnvironmentAttributeMemo {

    @Shadow
    private Object lastValue;

    @Shadow
    private Object newValue;

    @Unique
    private Object polydium$memoLast;

    @Unique
    private Object polydium$memoNew;

    @Unique
    private float polydium$memoPartialTick;

    @Unique
    private Object polydium$memoResult;

    @WrapMethod(method = "get")
    private Object polydium$memoGet(EnvironmentAttribute<?> attribute, float partialTicks, Operation<Object> original) {
        // A null newValue never hits the memo, so the memo fields' initial nulls cannot produce a
        // false match. The attribute argument is not part of the comparison.
        Object stamp = this.newValue;
        if (stamp != null && stamp == this.polydium$memoNew
            && this.lastValue == this.polydium$memoLast
            && partialTicks == this.polydium$memoPartialTick) {
            return this.polydium$memoResult;
        }
        Object result = original.call(attribute, partialTicks);
        this.polydium$memoLast = this.lastValue;
        this.polydium$memoNew = this.newValue;
        this.polydium$memoPartialTick = partialTicks;
        this.polydium$memoResult = result;
        return result;
    }
}
