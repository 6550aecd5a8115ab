/*
 * Exposes the class_5560 stored in class_2611's field_27216, mirroring ChestLidHolderAccessor so
 * both holder types can be read the same way.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2611;
import net.minecraft.class_5560;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2611.class)
public interface EnderChestLidHolderAccessor {
    @Accessor("field_27216") class_5560 polydium$chestLidController();
}
