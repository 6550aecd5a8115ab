/*
 * Exposes OptionInstance's value field for raw reads and writes, used to swap option values around
 * a save.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import net.minecraft.client.OptionInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OptionInstance.class)
public interface OptionInstanceValueAccessor {

    @Accessor("value")
    Object polydium$getValue();

    @Accessor("value")
    void polydium$setValue(Object value);
}
