/*
 * Mixin accessor that reads the int delayedLeashHolderId stored in a Leashable.LeashData.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.entity.Leashable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the delayed leash holder id of a {@link Leashable.LeashData}. */
@Mixin(Leashable.LeashData.class)
public interface LeashDataAccessor {

    @Accessor("delayedLeashHolderId") int polydium$delayedLeashHolderId();
}
