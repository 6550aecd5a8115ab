/*
 * Provides read-only getters for three class_243 fields of the nested class class_4184.class_6355
 * (field_33622, field_33623 and field_33624), named polydium$forward, polydium$left and
 * polydium$up.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4184.class_6355.class)
public interface CameraNearPlaneAccessor {
    @Accessor("field_33622") class_243 polydium$forward();
    @Accessor("field_33623") class_243 polydium$left();
    @Accessor("field_33624") class_243 polydium$up();
}
