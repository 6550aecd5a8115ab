/*
 * Exposes a float array, an int array and a count from a nested game class, read by casting an
 * instance of it to this interface.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net/minecraft/class_11944$class_11946")
public interface QuadParticleStorageAccessor {
    /**
     * The array reference itself is returned, so writes into it change the target object's data.
     */
    @Accessor("field_62654")
    float[] polydium$floatValues();

    @Accessor("field_62655")
    int[] polydium$intValues();

    /**
     * Being a primitive, the count is a snapshot taken at call time.
     */
    @Accessor("field_62656")
    int polydium$particleCount();
}
