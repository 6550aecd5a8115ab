/*
 * Mixin accessor that returns the lid controller a ChestBlockEntity keeps in a private field.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ChestLidController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link ChestBlockEntity}'s private lid controller. */
@Mixin(ChestBlockEntity.class)
public interface ChestLidHolderAccessor {

    /**
     * Uses the same method name as EnderChestLidHolderAccessor, so both block entity types expose
     * their controller the same way.
     */
    @Accessor("chestLidController") ChestLidController polydium$chestLidController();
}
