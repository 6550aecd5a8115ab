/*
 * Mixin accessor that returns EnderChestBlockEntity's private chest lid controller.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.level.block.entity.ChestLidController;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** {@link ChestLidHolderAccessor} counterpart for ender chests. */
@Mixin(EnderChestBlockEntity.class)
public interface EnderChestLidHolderAccessor {

    /**
     * Shares its method name with ChestLidHolderAccessor, so both can be read the same way.
     */
    @Accessor("chestLidController") ChestLidController polydium$chestLidController();
}
