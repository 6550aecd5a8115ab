/*
 * Exposes class_1060's field_5286 map from class_2960 ids to class_1044 entries to code outside
 * that class.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.Map;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1060.class)
public interface TextureManagerAccessor {

	@Accessor("field_5286")
	Map<class_2960, class_1044> polydium$byPath();
}
