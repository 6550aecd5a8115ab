/*
 * Exposes the int[] field field_55349 of class_10444.class_10446 so other mixins can read its tint
 * values.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10444.class_10446.class)
public interface ItemTintLayerAccessor {
    @Accessor("field_55349")
    int[] polydium$tintLayers();
}
