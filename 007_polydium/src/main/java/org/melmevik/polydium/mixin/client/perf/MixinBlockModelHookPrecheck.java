package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.block.BlockStateModelSet;

import org.spongepowered.asm.mixin.Mixin;

// Adds no members; only applies a mixin to BlockStateModelSet at priority 1100.
@Mixin(value = BlockStateModelSet.class, priority = 1100)
public abstract class MixinBlockModelHookPrecheck {
}
