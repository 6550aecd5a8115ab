/*
 * Provides read-only getters for class_5560's boolean field_27212 and its two float fields,
 * field_27213 and field_27214; no setters are generated.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_5560;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_5560.class)
public interface ChestLidControllerAccessor {
    @Accessor("field_27212") boolean polydium$shouldBeOpen();
    @Accessor("field_27213") float polydium$openness();
    @Accessor("field_27214") float polydium$oOpenness();
}
