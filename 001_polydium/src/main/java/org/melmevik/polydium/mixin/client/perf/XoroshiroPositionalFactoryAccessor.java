/*
 * Read-only accessor for the two long fields field_35153 and field_35154 of class_6677.class_6678.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_6677;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_6677.class_6678.class)
public interface XoroshiroPositionalFactoryAccessor {
	@Accessor("field_35153")
	long polydium$seedLo();

	@Accessor("field_35154")
	long polydium$seedHi();
}
