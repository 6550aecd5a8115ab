/*
 * Exposes the class_5560 stored in class_2595's field_27210, the same type whose fields
 * ChestLidControllerAccessor reads.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2595;
import net.minecraft.class_5560;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2595.class)
public interface ChestLidHolderAccessor {
    @Accessor("field_27210") class_5560 polydium$chestLidController();
}
