/*
 * Mixin accessor reading ChestLidController's shouldBeOpen flag together with its openness and
 * oOpenness values.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.level.block.entity.ChestLidController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link ChestLidController}'s raw lid state. */
@Mixin(ChestLidController.class)
public interface ChestLidControllerAccessor {

    /**
     * Reads the raw field without ticking the controller.
     */
    @Accessor("shouldBeOpen") boolean polydium$shouldBeOpen();

    @Accessor("openness") float polydium$openness();

    @Accessor("oOpenness") float polydium$oOpenness();
}
