/*
 * Exposes class_7172's field_37868 for raw reads and writes typed as Object. MixinCwbOptionsSync
 * uses it to swap an option's value around a save without calling class_7172's own methods.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7172.class)
public interface OptionInstanceValueAccessor {
    @Accessor("field_37868")
    Object polydium$getValue();

    @Accessor("field_37868")
    void polydium$setValue(Object value);
}
